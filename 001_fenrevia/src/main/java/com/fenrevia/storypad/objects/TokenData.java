package com.fenrevia.storypad.objects;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jpedal.utils.LogWriter;

/**
 * token map (section Tag_map) held in the token file:
 * &lt;Tag_map&gt;&lt;Rule Token=".." Filter=".." Mapping=".." Comment=".."/&gt;...&lt;/Tag_map&gt;.
 * A Token is raw text as it appears in the data, a unicode char (\\uXXXX) or a single char;
 * Filter limits the mapping to a field or, in pdf data, to text in a font.
 */
public class TokenData {

    /**
     * name of the section and root element
     */
    private static final String section_name = "Tag_map";

    /**
     * the rules
     */
    private Document doc = new Document(new Element(section_name));

    /**
     * rules ready for mapping (unicode escapes resolved)
     */
    private String[] tokens = new String[0], filters = new String[0], mappings = new String[0];

    /**
     * characters which start and end a token
     */
    private String start_delims = "<", end_delims = ">";

    public TokenData() {
    }

    /**
     * read the token file (fromMemory false) or rebuild the map from the rules held (fromMemory true).
     * delims holds the characters which start tokens followed by as many which end them (ie &lt;&gt;).
     * A file which cannot be read is logged and the rules held are kept.
     */
    public void loadTokens(BufferedReader in, boolean fromMemory, String delims) {

        if (!fromMemory) {
            if (in == null) {
                doc = new Document(new Element(section_name));
            } else {
                try {
                    doc = new SAXBuilder().build(in);
                } catch (Exception e) {
                    LogWriter.writeLog("Exception " + e + " reading token file - previous tokens kept");
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogWriter.writeLog("Unable to close token file");
                    }
                }
            }
        }

        if (delims != null && delims.length() > 1) {
            int half = delims.length() / 2;
            start_delims = delims.substring(0, half);
            end_delims = delims.substring(half);
        }

        buildMap();
    }

    /**
     * replace the rules with new rows
     */
    public void updateSection(List rows) {

        if (rows == null)
            return;

        Element root = doc.getRootElement();
        List new_rows = new ArrayList(rows);
        root.removeContent();

        for (int i = 0; i < new_rows.size(); i++) {
            Object next = new_rows.get(i);
            if (next instanceof Element) {
                Element row = (Element) next;
                if (row.getParent() != null)
                    row = (Element) row.clone();
                root.addContent(row);
            }
        }

        buildMap();
    }

    /**
     * write the rules to a file
     */
    public void saveTokensAsXML(String path) {

        try {
            ConfigurationData.saveXML(doc, path);
        } catch (Exception e) {
            LogWriter.writeLog("Exception " + e + " writing token file " + path);
        }
    }

    /**
     * the rules (live list of Rule elements)
     */
    public List getTokenList() {
        return doc.getRootElement().getChildren();
    }

    /**
     * map tokens in text of field (unchanged if keep_tags)
     */
    public String mapTokens(String text, String field, boolean keep_tags) {

        if (keep_tags || text == null)
            return text;

        for (int i = 0; i < tokens.length; i++) {

            String filter = filters[i];

            if (filter.length() == 0 || filter.equalsIgnoreCase(field))
                text = replace(text, tokens[i], mappings[i]);
            else
                text = replaceInFont(text, tokens[i], mappings[i], filter);
        }

        return text;
    }

    /**
     * build the arrays used for mapping from the rules
     */
    private void buildMap() {

        List rows = getTokenList();
        List t = new ArrayList(), f = new ArrayList(), m = new ArrayList();

        for (int i = 0; i < rows.size(); i++) {
            Element row = (Element) rows.get(i);
            String token = resolveEscapes(row.getAttributeValue("Token"));
            if (token.length() > 0) {
                t.add(token);
                String filter = row.getAttributeValue("Filter");
                if (filter == null)
                    filter = "";
                f.add(filter.trim());
                m.add(resolveEscapes(row.getAttributeValue("Mapping")));
            }
        }

        tokens = (String[]) t.toArray(new String[t.size()]);
        filters = (String[]) f.toArray(new String[f.size()]);
        mappings = (String[]) m.toArray(new String[m.size()]);
    }

    /**
     * turn each \\uXXXX into its character
     */
    private static String resolveEscapes(String value) {

        if (value == null)
            return "";

        StringBuffer result = new StringBuffer();
        int i = 0, length = value.length();
        while (i < length) {
            char c = value.charAt(i);
            if (c == '\\' && i + 6 <= length && value.charAt(i + 1) == 'u' && isHex(value.substring(i + 2, i + 6))) {
                result.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i = i + 6;
                continue;
            }
            result.append(c);
            i++;
        }
        return result.toString();
    }

    /**
     * text is made of hexadecimal digits only
     */
    private static boolean isHex(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.digit(text.charAt(i), 16) == -1)
                return false;
        }
        return true;
    }

    /**
     * replace every token in text
     */
    private static String replace(String text, String token, String mapping) {

        int start = text.indexOf(token);
        if (start == -1)
            return text;

        StringBuffer result = new StringBuffer();
        int last = 0;
        while (start != -1) {
            result.append(text.substring(last, start)).append(mapping);
            last = start + token.length();
            start = text.indexOf(token, last);
        }
        result.append(text.substring(last));
        return result.toString();
    }

    /**
     * replace tokens only in text set in a font whose font token names filter
     * (ie &lt;FONT name="SunLogo" size="12"&gt;)
     */
    private String replaceInFont(String text, String token, String mapping, String filter) {

        StringBuffer result = new StringBuffer();
        boolean in_font = false;
        int pos = 0, length = text.length();

        while (pos < length) {

            int tag_start = nextDelimiter(text, pos, start_delims);
            int tag_end = -1;
            if (tag_start != -1)
                tag_end = nextDelimiter(text, tag_start + 1, end_delims);
            if (tag_end == -1)
                tag_start = length;

            //text before tag
            String segment = text.substring(pos, tag_start);
            if (in_font)
                segment = replace(segment, token, mapping);
            result.append(segment);

            if (tag_start == length)
                break;

            String tag = text.substring(tag_start, tag_end + 1);
            String name = tag.substring(1).trim();
            boolean is_close = name.startsWith("/");
            if (is_close)
                name = name.substring(1).trim();

            if (name.toUpperCase().startsWith("FONT")) {
                result.append(tag);
                in_font = !is_close && tag.indexOf(filter) != -1;
            } else if (in_font && tag.equals(token)) {
                result.append(mapping);
            } else {
                result.append(tag);
            }

            pos = tag_end + 1;
        }

        return result.toString();
    }

    /**
     * position of next of any of the characters in chars from pos, or -1
     */
    private static int nextDelimiter(String text, int pos, String chars) {

        int found = -1;
        for (int i = 0; i < chars.length(); i++) {
            int next = text.indexOf(chars.charAt(i), pos);
            if (next != -1 && (found == -1 || next < found))
                found = next;
        }
        return found;
    }
}
