package com.fenrevia.storypad;

import com.fenrevia.utils.StripTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jpedal.utils.LogWriter;

/**
 * applies the configured processing rules to each story as it is finished, and splits
 * text/HTML data into fields and stories
 */
public abstract class DecoderParser extends DecoderIO {

    /**marks round one value (one pdf object/line) inside a field*/
    private static final String START_MARKER = "<~START>", END_MARKER = "<~END>";

    /**fields holding raw or system values which the rules and token map leave alone*/
    private static final String system_fields = "#STORYNAME#CHANGED#TYPE#RAWDATA#OBJECT_FONTS#TABLE_TYPE#IS_MASTER#";

    /**story store the global values below belong to*/
    private Object global_owner = null;

    /**values GlobalWrite rules (Rules, Iteration) found - field to value - written to every story*/
    private HashMap global_values = new HashMap();

    /**Overwrite rows with Global_overwite set which have matched - applied to every later story*/
    private List global_overwrites = new ArrayList();

    /**
     * finish the story filled at current_data.getNextStoryID(): apply the rules, reject it if a
     * Mandatory row fails, map its tokens and keep it under a name
     * @param image_name name of the image for an image story, null for text
     */
    protected void processStory(String image_name) throws Exception {

        final int id = current_data.getNextStoryID();
        final Element story = current_data.getStory(id);

        if (story.getAttributes().isEmpty())
            return;

        resetGlobalValues();

        if (image_name != null && getField(id, "TYPE").length() == 0)
            current_data.setTextFieldValue("TYPE", id, "IMAGE");

        applyMaximumFontSize(id);
        applyAliases(id);
        applySubstitution(id);
        applyRules(id);
        applyDecomposition(id);
        applyIteration(id);
        applyGlobalValues(id);

        if (!passesMandatory(id, true)) {
            //drop the values so the slot is blank for the next story
            story.setAttributes(new ArrayList());
            return;
        }

        applyOverwrite(id);
        applyGlobalOverwrites(id);
        applyDefaultFieldValues(id);
        applyMarkup(id);
        mapStoryTokens(id);

        current_data.createStory(createStoryName(id, image_name));

        testFieldForOverSize(true, "Decoding", id, true, true);
    }

    /**
     * split text or HTML data into fields and stories using the Data_dictionary section: a line
     * starting with a Line_value puts the text after it (and the lines which follow) into that
     * row's Field; the first row's value met again starts a new story. Text before any trigger
     * goes into default_data_field.
     */
    protected void addTextData(String data, boolean is_html) {

        if (data == null)
            return;

        setTokenDeliminators();

        final List dictionary = current_configuration.getSection(27);

        String default_field = current_configuration.getSystemValue("default_data_field").trim();
        if (default_field.length() == 0)
            default_field = "DEFAULT_DATA";

        if (is_html)
            data = splitHtmlIntoLines(data);

        //first row with a trigger starts the stories
        String first_field = null;
        for (int i = 0; i < dictionary.size(); i++) {
            final Element row = (Element) dictionary.get(i);
            if (getColumn(row, "Line_value").length() > 0) {
                first_field = getColumn(row, "Field").trim();
                break;
            }
        }

        HashMap fields = new HashMap();
        List field_order = new ArrayList();
        HashMap field_types = new HashMap();
        StringBuffer raw = new StringBuffer();

        String current_field = default_field;
        boolean new_value = true;

        final StringTokenizer lines = new StringTokenizer(data, "\r\n");
        while (lines.hasMoreTokens()) {

            final String line = lines.nextToken();
            if (line.trim().length() == 0)
                continue;

            //look for a trigger
            String content = line;
            Element match = null;
            for (int i = 0; i < dictionary.size() && match == null; i++) {
                final Element row = (Element) dictionary.get(i);
                final String trigger = getColumn(row, "Line_value");
                final String rest = matchTrigger(line, trigger, is_html);
                if (trigger.length() > 0 && getColumn(row, "Field").trim().length() > 0 && rest != null) {
                    match = row;
                    content = rest;
                }
            }

            if (match != null) {
                final String field = getColumn(match, "Field").trim();

                //first field again - the story so far is complete
                if (field.equals(first_field) && fields.get(first_field) != null) {
                    storeTextStory(fields, field_order, field_types, raw);
                    fields = new HashMap();
                    field_order = new ArrayList();
                    field_types = new HashMap();
                    raw = new StringBuffer();
                }

                current_field = field;
                field_types.put(field, getColumn(match, "Type").trim().toLowerCase());
                new_value = true;
            }

            raw.append(line).append('\n');

            content = content.trim();
            if (content.length() == 0)
                continue;

            StringBuffer value = (StringBuffer) fields.get(current_field);
            if (value == null) {
                value = new StringBuffer();
                fields.put(current_field, value);
                field_order.add(current_field);
            } else if (new_value)
                value.append(getDeliminator());
            else
                value.append('\n');

            value.append(content);
            new_value = false;
        }

        storeTextStory(fields, field_order, field_types, raw);
    }

    /**
     * re-apply the field checks to one story after an edit: empty or oversized fields get their
     * Default_field_value and a story failing a Mandatory row is logged (it is kept)
     */
    protected void validateStory(int story_index) {

        if (current_configuration == null || story_index < 0)
            return;

        applyDefaultFieldValues(story_index);

        if (!passesMandatory(story_index, false))
            LogWriter.writeLog("Story " + getField(story_index, "STORYNAME") + " no longer has its mandatory fields");
    }

    /**
     * flag fields of a story which hold more than client_parameters max_text_size characters
     * (0 or less means no limit); raw, image and system fields are not tested
     * @param write_log log each oversized field
     * @param location text naming where the test is made, used in the log
     * @param story_index story to test
     * @param exclude_tokens count the characters without tokens
     * @param flag_rejection set fields_have_been_rejected if a field is oversized
     */
    protected void testFieldForOverSize(boolean write_log, String location, int story_index, boolean exclude_tokens, boolean flag_rejection) {

        if (current_configuration == null || story_index < 0)
            return;

        final int max_size = current_configuration.getIntValue("max_text_size");
        if (max_size <= 0)
            return;

        final List attributes = new ArrayList(current_data.getStory(story_index).getAttributes());
        for (int i = 0; i < attributes.size(); i++) {

            final String field = ((Attribute) attributes.get(i)).getName();
            if (!isDataField(field))
                continue;

            String value = getField(story_index, field);
            if (exclude_tokens)
                value = plainText(value);

            if (value.length() > max_size) {
                if (flag_rejection)
                    fields_have_been_rejected = true;
                if (write_log)
                    LogWriter.writeLog(location + ": field " + field + " of story " + getField(story_index, "STORYNAME") + " holds " + value.length() + " characters (max_text_size " + max_size + ")");
            }
        }
    }

    /**
     * merge the fields of one story into another. A value of the merged story goes after the kept
     * value if the stories are in page order, else before it
     * @param use_first_field keep the kept story's value of the first Data_dictionary field
     * @param kept_id story which receives the values
     * @param merged_id story whose values are merged in
     * @param separator_value put between the two values (a space if empty)
     * @param ordered merged story follows the kept one
     * @param remove_merged blank the merged story afterwards so it leaves the lists
     * @param merge_images allow image stories to be merged
     * @param write_log log the merge
     */
    protected void merge(boolean use_first_field, int kept_id, int merged_id, String separator_value, boolean ordered, boolean remove_merged, boolean merge_images, boolean write_log) {

        if (kept_id < 0 || merged_id < 0 || kept_id == merged_id)
            return;

        if (!merge_images && (current_data.isImage(kept_id) || current_data.isImage(merged_id))) {
            LogWriter.writeLog("Images cannot be merged - only text items");
            return;
        }

        String first_field = "";
        if (use_first_field && current_configuration != null) {
            final List dictionary = current_configuration.getSection(27);
            if (!dictionary.isEmpty())
                first_field = getColumn((Element) dictionary.get(0), "Field").trim();
        }

        String joiner = separator_value;
        if (joiner == null || joiner.length() == 0)
            joiner = " ";

        final List attributes = new ArrayList(current_data.getStory(merged_id).getAttributes());
        for (int i = 0; i < attributes.size(); i++) {

            final String field = ((Attribute) attributes.get(i)).getName();
            if ("#STORYNAME#CHANGED#TYPE#TABLE_TYPE#".indexOf("#" + field + "#") != -1)
                continue;

            final String merged_value = current_data.getField(field, merged_id);
            final String kept_value = current_data.getField(field, kept_id);

            if (merged_value.length() == 0 || (field.equals(first_field) && kept_value.length() > 0))
                continue;

            String value;
            if (kept_value.length() == 0)
                value = merged_value;
            else if (ordered)
                value = kept_value + joiner + merged_value;
            else
                value = merged_value + joiner + kept_value;

            current_data.setTextFieldValue(field, kept_id, value);
        }

        if (write_log)
            LogWriter.writeLog("Merged " + current_data.getField("STORYNAME", merged_id) + " into " + current_data.getField("STORYNAME", kept_id));

        if (remove_merged)
            current_data.getStory(merged_id).setAttributes(new ArrayList());
    }

    /**
     * true if the second story follows the first in page order: by page, then top to bottom,
     * then left to right; stories without positions (text data) by their order in the store
     */
    protected boolean isOrderCorrect(String first_name, String second_name, int first_id) {

        final int second_id = current_data.returnID(second_name);
        if (first_id < 0)
            first_id = current_data.returnID(first_name);

        if (first_id < 0 || second_id < 0)
            return true;

        final float page1 = getFirstNumber(getField(first_id, "PAGE"), -1);
        final float page2 = getFirstNumber(getField(second_id, "PAGE"), -1);

        if (page1 >= 0 && page2 >= 0) {
            if (page1 != page2)
                return page2 > page1;

            //y runs up the page, so a higher top is earlier
            final float y1 = getFirstNumber(getField(first_id, "OBJECT_Y1"), Float.NaN);
            final float y2 = getFirstNumber(getField(second_id, "OBJECT_Y1"), Float.NaN);
            if (!Float.isNaN(y1) && !Float.isNaN(y2) && y1 != y2)
                return y2 < y1;

            final float x1 = getFirstNumber(getField(first_id, "OBJECT_X1"), Float.NaN);
            final float x2 = getFirstNumber(getField(second_id, "OBJECT_X1"), Float.NaN);
            if (!Float.isNaN(x1) && !Float.isNaN(x2) && x1 != x2)
                return x2 > x1;
        }

        return second_id > first_id;
    }

    /**
     * Maximum_Font_Size: in Source_Field, text in a font token whose size is above
     * Maximum_Font_size moves to Destination_Field, unless it has fewer than Minimum_Content_size
     * characters (drop caps)
     */
    private void applyMaximumFontSize(int id) {

        final List rows = current_configuration.getSection("Maximum_Font_Size");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source = getColumn(row, "Source_Field").trim();
            final String dest = getColumn(row, "Destination_Field").trim();
            final float max_size = getFirstNumber(getColumn(row, "Maximum_Font_size"), Float.NaN);
            final int min_content = (int) getFirstNumber(getColumn(row, "Minimum_Content_size"), 0);

            final String value = getField(id, source);
            if (source.length() == 0 || dest.length() == 0 || Float.isNaN(max_size) || value.length() == 0)
                continue;

            final StringBuffer kept = new StringBuffer();
            final StringBuffer moved = new StringBuffer();
            StringBuffer moved_here = new StringBuffer();

            final String lower = value.toLowerCase();
            int pos = 0;
            while (pos < value.length()) {

                final int font = lower.indexOf("<font", pos);
                final int marker = value.indexOf(END_MARKER, pos);

                //a value ends: close the moved text of this value
                if (marker != -1 && (font == -1 || marker < font)) {
                    kept.append(value.substring(pos, marker + END_MARKER.length()));
                    closeMovedValue(moved, moved_here, value);
                    moved_here = new StringBuffer();
                    pos = marker + END_MARKER.length();
                    continue;
                }

                if (font == -1) {
                    kept.append(value.substring(pos));
                    break;
                }

                kept.append(value.substring(pos, font));

                //the run of this font: to its </FONT>, or to the next font token or value end
                int end = value.length();
                final int close = lower.indexOf("</font>", font);
                int next = lower.indexOf("<font", font + 5);
                if (marker != -1 && (next == -1 || marker < next))
                    next = marker;
                if (close != -1 && (next == -1 || close < next))
                    end = close + 7;
                else if (next != -1)
                    end = next;

                final String run = value.substring(font, end);
                final int tag_end = run.indexOf('>');
                final float size = getFirstNumber(getTagAttribute(run.substring(0, tag_end == -1 ? run.length() : tag_end), "size"), Float.NaN);

                if (!Float.isNaN(size) && size > max_size && plainText(run).length() >= min_content)
                    moved_here.append(run);
                else
                    kept.append(run);

                pos = end;
            }
            closeMovedValue(moved, moved_here, value);

            if (moved.length() > 0) {
                setField(id, source, removeEmptyValues(kept.toString()));
                appendValue(id, dest, moved.toString());
            }
        }
    }

    /**add the text moved out of one value, in a value of its own when the source uses them*/
    private void closeMovedValue(StringBuffer moved, StringBuffer moved_here, String value) {
        if (moved_here.length() > 0) {
            if (value.indexOf(START_MARKER) != -1)
                moved.append(START_MARKER).append(moved_here).append(END_MARKER);
            else
                moved.append(moved_here);
        }
    }

    /**
     * Aliases: a Source_Field whose value (without tokens) is Source_Value becomes Maps_to; each
     * value of a field holding several (values_deliminator) is tested on its own
     */
    private void applyAliases(int id) {

        final List rows = current_configuration.getSection("Aliases");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String field = getColumn(row, "Source_Field").trim();
            final String source_value = getColumn(row, "Source_Value").trim();
            final String maps_to = getColumn(row, "Maps_to");

            final String value = getField(id, field);
            if (field.length() == 0 || value.length() == 0)
                continue;

            if (plainText(value).equals(source_value)) {
                setField(id, field, maps_to);
            } else {
                final String delim = getDeliminator();
                final String[] values = splitValues(value);
                if (values.length > 1) {
                    boolean changed = false;
                    final StringBuffer new_value = new StringBuffer();
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0)
                            new_value.append(delim);
                        if (plainText(values[i]).equals(source_value)) {
                            new_value.append(maps_to);
                            changed = true;
                        } else
                            new_value.append(values[i]);
                    }
                    if (changed)
                        setField(id, field, new_value.toString());
                }
            }
        }
    }

    /**
     * Substitution: the value of Source_Field moves onto the end of DestField (or into its first
     * empty slot DestField1, DestField2.. with TreatAsArray)
     */
    private void applySubstitution(int id) {

        final List rows = current_configuration.getSection("Substitution");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source = getColumn(row, "Source_Field").trim();
            final String dest = getColumn(row, "DestField").trim();

            final String value = getField(id, source);
            if (source.length() == 0 || dest.length() == 0 || source.equals(dest) || value.length() == 0)
                continue;

            writeToField(id, dest, value, false, getFlag(row, "TreatAsArray"));
            setField(id, source, "");
        }
    }

    /**
     * Rules, in row order: the first text in Source_Field running from Start_Tag to End_Tag (the
     * field's start/end when empty) is written to DestField
     */
    private void applyRules(int id) {

        final List rows = current_configuration.getSection("Rules");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source = getColumn(row, "Source_Field").trim();
            final String dest = getColumn(row, "DestField").trim();
            final String start_tag = getColumn(row, "Start_Tag");
            final String end_tag = getColumn(row, "End_Tag");

            final String value = getField(id, source);
            if (source.length() == 0 || dest.length() == 0 || value.length() == 0)
                continue;

            final int start = start_tag.length() == 0 ? 0 : value.indexOf(start_tag);
            if (start == -1)
                continue;
            final int data_start = start + start_tag.length();
            final int data_end = end_tag.length() == 0 ? value.length() : value.indexOf(end_tag, data_start);
            if (data_end == -1)
                continue;
            final int end = data_end + end_tag.length();

            String data;
            if (getFlag(row, "Remove_tokens"))
                data = value.substring(data_start, data_end);
            else
                data = value.substring(start, end);
            data = data.trim();

            if (!selectionAllowed(row, data))
                continue;

            writeRuleValue(id, row, dest, data);

            if (getFlag(row, "Move"))
                setField(id, source, value.substring(0, start) + getColumn(row, "Replacement") + value.substring(end));
        }
    }

    /**
     * Decomposition: every text in Source_Field between Start_Value and End_Value (the field's
     * end when empty) is written to DestField, with the values themselves unless Remove_markers
     */
    private void applyDecomposition(int id) {

        final List rows = current_configuration.getSection("Decomposition");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source = getColumn(row, "Source_Field").trim();
            final String dest = getColumn(row, "DestField").trim();
            final String start_value = getColumn(row, "Start_Value");
            final String end_value = getColumn(row, "End_Value");
            final boolean remove_markers = getFlag(row, "Remove_markers");

            final String value = getField(id, source);
            if (source.length() == 0 || dest.length() == 0 || start_value.length() == 0 || value.length() == 0)
                continue;

            int pos = 0;
            while (pos < value.length()) {
                final int start = value.indexOf(start_value, pos);
                if (start == -1)
                    break;
                final int data_start = start + start_value.length();
                final int data_end = end_value.length() == 0 ? value.length() : value.indexOf(end_value, data_start);
                if (data_end == -1)
                    break;
                final int end = data_end + end_value.length();

                String data = remove_markers ? value.substring(data_start, data_end) : value.substring(start, end);
                data = data.trim();
                if (data.length() > 0)
                    writeToField(id, dest, getColumn(row, "Prefix") + data + getColumn(row, "Suffix"), getFlag(row, "IfEmpty"), getFlag(row, "TreatAsArray"));

                pos = end;
            }
        }
    }

    /**
     * Iteration: Source_Field is cut at each Start_Tag; the text after each one (to the next) goes
     * to the DestField names in turn, starting again after the last
     */
    private void applyIteration(int id) {

        final List rows = current_configuration.getSection("Iteration");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source = getColumn(row, "Source_Field").trim();
            final String start_tag = getColumn(row, "Start_Tag");
            final boolean move = getFlag(row, "Move");

            final List dests = new ArrayList();
            final StringTokenizer names = new StringTokenizer(getColumn(row, "DestField"));
            while (names.hasMoreTokens())
                dests.add(names.nextToken());

            final String value = getField(id, source);
            if (source.length() == 0 || dests.isEmpty() || start_tag.length() == 0 || value.indexOf(start_tag) == -1)
                continue;

            final StringBuffer new_source = new StringBuffer();
            int start = value.indexOf(start_tag);
            new_source.append(value.substring(0, start));
            int count = 0;
            while (start != -1) {
                final int data_start = start + start_tag.length();
                final int next = value.indexOf(start_tag, data_start);
                final int end = next == -1 ? value.length() : next;
                final String data = value.substring(data_start, end).trim();

                if (data.length() > 0 && selectionAllowed(row, data)) {
                    writeRuleValue(id, row, (String) dests.get(count % dests.size()), data);
                    count++;
                    if (move)
                        new_source.append(getColumn(row, "Replacement"));
                    else
                        new_source.append(value.substring(start, end));
                } else
                    new_source.append(value.substring(start, end));

                start = next;
            }

            if (move && count > 0)
                setField(id, source, new_source.toString());
        }
    }

    /**
     * tests of Rules and Iteration on the selected text: every Mandatory value present, no
     * Exclusion value present, capitals only when DataMustBeCaps
     */
    private boolean selectionAllowed(Element row, String data) {

        if (data.length() == 0)
            return false;

        final String[] mandatory = splitValues(getColumn(row, "Mandatory"));
        for (int i = 0; i < mandatory.length; i++) {
            if (mandatory[i].length() > 0 && data.indexOf(mandatory[i]) == -1)
                return false;
        }

        final String[] exclusion = splitValues(getColumn(row, "Exclusion"));
        for (int i = 0; i < exclusion.length; i++) {
            if (exclusion[i].length() > 0 && data.indexOf(exclusion[i]) != -1)
                return false;
        }

        if (getFlag(row, "DataMustBeCaps")) {
            final String text = plainText(data);
            if (!text.equals(text.toUpperCase()) || text.equals(text.toLowerCase()))
                return false;
        }

        return true;
    }

    /**
     * write the text a Rules or Iteration row selected: Prefix and Suffix added, case changed,
     * then written to every story (GlobalWrite) or by IfEmpty / TreatAsArray
     */
    private void writeRuleValue(int id, Element row, String dest, String data) {

        final String value = getColumn(row, "Prefix") + changeCase(data, getColumn(row, "Capitalisation")) + getColumn(row, "Suffix");

        if (getFlag(row, "GlobalWrite")) {
            global_values.put(dest, value);
            setField(id, dest, value);

            //stories already kept get it where they have no value
            final int count = current_data.getNextStoryID();
            for (int i = 0; i < count; i++) {
                if (getField(i, "STORYNAME").length() > 0 && getField(i, dest).length() == 0)
                    setField(i, dest, value);
            }
        } else
            writeToField(id, dest, value, getFlag(row, "IfEmpty"), getFlag(row, "TreatAsArray"));
    }

    /**give the story the values GlobalWrite rules found in earlier stories (where empty)*/
    private void applyGlobalValues(int id) {
        final Object[] fields = global_values.keySet().toArray();
        for (int i = 0; i < fields.length; i++) {
            final String field = (String) fields[i];
            if (getField(id, field).length() == 0)
                setField(id, field, (String) global_values.get(field));
        }
    }

    /**
     * Mandatory: each row whose Type is empty or the story's TYPE needs Minimum_size characters
     * (at least one, without tokens) in Field; several fields (values_deliminator) are
     * alternatives, rows must all pass
     */
    private boolean passesMandatory(int id, boolean write_log) {

        final String type = getField(id, "TYPE");
        final List rows = current_configuration.getSection("Mandatory");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String row_type = getColumn(row, "Type").trim();
            if (row_type.length() > 0 && !row_type.equalsIgnoreCase(type))
                continue;

            int minimum = (int) getFirstNumber(getColumn(row, "Minimum_size"), 1);
            if (minimum < 1)
                minimum = 1;

            final String[] fields = splitValues(getColumn(row, "Field"));
            boolean passed = false;
            for (int i = 0; i < fields.length && !passed; i++) {
                if (fields[i].length() > 0 && plainText(getField(id, fields[i])).length() >= minimum)
                    passed = true;
            }

            if (!passed) {
                if (write_log)
                    LogWriter.writeLog("Story rejected - " + getColumn(row, "Field") + " has fewer than " + minimum + " characters");
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrite: if Source_Field holds Source_Value (any value when empty or *) and Target_Field
     * holds Current_Value (* for anything), Target_Field becomes New_Value; with Global_overwite
     * in every story kept and every later one
     */
    private void applyOverwrite(int id) {

        final List rows = current_configuration.getSection("Overwrite");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String source_value = getColumn(row, "Source_Value").trim();
            final String source = plainText(getField(id, getColumn(row, "Source_Field").trim()));

            final boolean matches;
            if (source_value.length() == 0 || source_value.equals("*"))
                matches = source.length() > 0;
            else
                matches = source.indexOf(source_value) != -1;

            if (!matches)
                continue;

            overwriteField(id, row);

            if (getFlag(row, "Global_overwite")) {
                if (!global_overwrites.contains(row))
                    global_overwrites.add(row);
                final int count = current_data.getNextStoryID();
                for (int i = 0; i < count; i++) {
                    if (getField(i, "STORYNAME").length() > 0)
                        overwriteField(i, row);
                }
            }
        }
    }

    /**apply the global Overwrite rows met in earlier stories*/
    private void applyGlobalOverwrites(int id) {
        for (int i = 0; i < global_overwrites.size(); i++)
            overwriteField(id, (Element) global_overwrites.get(i));
    }

    /**set Target_Field to New_Value if it holds Current_Value*/
    private void overwriteField(int id, Element row) {

        final String target = getColumn(row, "Target_Field").trim();
        final String current_value = getColumn(row, "Current_Value").trim();
        if (target.length() == 0)
            return;

        if (current_value.equals("*") || plainText(getField(id, target)).equals(current_value))
            setField(id, target, getColumn(row, "New_Value"));
    }

    /**
     * Default_field_value: Source_Field gets Default_value when it is empty, when it holds more
     * than Maximum_size characters (without tokens), or always when Maximum_size is negative
     */
    private void applyDefaultFieldValues(int id) {

        final List rows = current_configuration.getSection("Default_field_value");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String field = getColumn(row, "Source_Field").trim();
            if (field.length() == 0)
                continue;

            final int maximum = (int) getFirstNumber(getColumn(row, "Maximum_size"), 0);
            final int length = plainText(getField(id, field)).length();

            if (length == 0 || maximum < 0 || (maximum > 0 && length > maximum))
                setField(id, field, getColumn(row, "Default_value"));
        }
    }

    /**
     * Markup: Field_Prefix/Field_Suffix round the field, Line_Prefix/Line_Suffix round each line
     * (each value of a pdf object, else each line of text)
     */
    private void applyMarkup(int id) {

        final List rows = current_configuration.getSection("Markup");
        for (int r = 0; r < rows.size(); r++) {

            final Element row = (Element) rows.get(r);
            final String field = getColumn(row, "Source_Field").trim();
            final String value = getField(id, field);
            if (field.length() == 0 || value.length() == 0)
                continue;

            final String line_prefix = getColumn(row, "Line_Prefix");
            final String line_suffix = getColumn(row, "Line_Suffix");

            String new_value;
            if (line_prefix.length() == 0 && line_suffix.length() == 0)
                new_value = value;
            else if (value.indexOf(START_MARKER) != -1)
                new_value = replaceAll(replaceAll(value, START_MARKER, START_MARKER + line_prefix), END_MARKER, line_suffix + END_MARKER);
            else
                new_value = line_prefix + replaceAll(value, "\n", line_suffix + "\n" + line_prefix) + line_suffix;

            setField(id, field, getColumn(row, "Field_Prefix") + new_value + getColumn(row, "Field_Suffix"));
        }
    }

    /**
     * Tag_map: map the tokens of every data field with the token map (unchanged while Editing
     * keep_tags is true)
     */
    private void mapStoryTokens(int id) {

        if (current_tokens == null)
            return;

        final boolean keep_tags = current_configuration.getBooleanValue("keep_tags");

        final List attributes = new ArrayList(current_data.getStory(id).getAttributes());
        for (int i = 0; i < attributes.size(); i++) {
            final String field = ((Attribute) attributes.get(i)).getName();
            if (!isDataField(field))
                continue;

            final String value = getField(id, field);
            final String mapped = current_tokens.mapTokens(value, field, keep_tags);
            if (mapped != null && !mapped.equals(value))
                setField(id, field, mapped);
        }
    }

    /**
     * name for a new story: the image name, else page and story number, made unique (also against
     * the jump stories, which merge adds under their own names)
     */
    private String createStoryName(int id, String image_name) {

        String name;
        if (image_name != null && image_name.trim().length() > 0)
            name = image_name.trim();
        else {
            final float page = getFirstNumber(getField(id, "PAGE"), -1);
            if (page >= 0)
                name = "page" + ((int) page) + "_story" + (id + 1);
            else
                name = "story" + (id + 1);
        }

        final String base = name;
        int count = 1;
        while (current_data.isStored(name) || (current_linked_items != null && current_linked_items.isAJumpStory(name))) {
            count++;
            name = base + "_" + count;
        }

        return name;
    }

    /**
     * store the fields gathered for one text story and finish it
     */
    private void storeTextStory(HashMap fields, List field_order, HashMap field_types, StringBuffer raw) {

        if (field_order.isEmpty())
            return;

        final int id = current_data.getNextStoryID();

        for (int i = 0; i < field_order.size(); i++) {
            final String field = (String) field_order.get(i);
            String value = fields.get(field).toString();

            //non-text fields (link, image) hold a reference on one line
            final String type = (String) field_types.get(field);
            if (type != null && type.length() > 0 && !type.equals("text"))
                value = replaceAll(value, "\n", " ");

            current_data.setTextFieldValue(field, id, value);
        }

        current_data.setTextFieldValue("RAWDATA", id, raw.toString());
        current_data.setTextFieldValue("TYPE", id, "TEXT");

        try {
            processStory(null);
        } catch (Exception e) {
            LogWriter.writeLog(e + " with text ");
        }
    }

    /**
     * the rest of the line after its trigger, or null if the line does not start with it (HTML
     * lines are also tested without their tags)
     */
    private static String matchTrigger(String line, String trigger, boolean is_html) {

        if (trigger.length() == 0)
            return null;

        final String trimmed = line.trim();
        if (trimmed.startsWith(trigger)) {
            String rest = trimmed.substring(trigger.length());

            //a tag trigger such as <h1>: drop its closing tag at the line end
            if (is_html && trigger.startsWith("<") && trigger.endsWith(">")) {
                final StringTokenizer name = new StringTokenizer(trigger.substring(1, trigger.length() - 1), " \t");
                final String close = name.hasMoreTokens() ? "</" + name.nextToken() + ">" : "";
                if (close.length() > 3 && rest.toLowerCase().endsWith(close.toLowerCase()))
                    rest = rest.substring(0, rest.length() - close.length());
            }
            return rest;
        }

        if (is_html && StripTags.strip(trimmed).trim().startsWith(trigger)) {
            final int i = trimmed.indexOf(trigger);
            if (i != -1)
                return trimmed.substring(0, i) + trimmed.substring(i + trigger.length());
            return StripTags.strip(trimmed).trim().substring(trigger.length());
        }

        return null;
    }

    /**
     * the body of an HTML page with a line break after each tag which ends a block
     */
    private static String splitHtmlIntoLines(String data) {

        final String lower = data.toLowerCase();
        final int body = lower.indexOf("<body");
        if (body != -1) {
            final int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            if (end == -1)
                end = data.length();
            if (start != -1)
                data = data.substring(start + 1, end);
        }

        final String blocks = "#br#br/#/p#/div#/h1#/h2#/h3#/h4#/h5#/h6#/li#/tr#/title#/table#";
        final StringBuffer output = new StringBuffer();
        int pos = 0;
        while (pos < data.length()) {
            final int open = data.indexOf('<', pos);
            if (open == -1) {
                output.append(data.substring(pos));
                break;
            }
            final int close = data.indexOf('>', open);
            if (close == -1) {
                output.append(data.substring(pos));
                break;
            }
            output.append(data.substring(pos, close + 1));

            final StringTokenizer tag = new StringTokenizer(data.substring(open + 1, close), " \t\r\n");
            if (tag.hasMoreTokens() && blocks.indexOf("#" + tag.nextToken().toLowerCase() + "#") != -1)
                output.append('\n');

            pos = close + 1;
        }

        return output.toString();
    }

    /**
     * take the token delimiters from the Token_definition settings if set
     */
    private void setTokenDeliminators() {

        final String start = current_configuration.getSystemValue("start_token_deliminator");
        final String end = current_configuration.getSystemValue("end_token_deliminator");

        if (start.length() > 0 && end.length() > 0) {
            start_token_deliminator = start;
            end_token_deliminator = end;
        }
    }

    /**
     * write a value into a field: into the first empty slot field1, field2.. (as_array), only if
     * empty (if_empty), else added after the current value with values_deliminator
     */
    private void writeToField(int id, String field, String value, boolean if_empty, boolean as_array) {

        if (as_array) {
            setField(id, current_data.scanIterativeHeader(field, id), value);
        } else {
            final String current = getField(id, field);
            if (current.length() == 0)
                setField(id, field, value);
            else if (!if_empty)
                setField(id, field, current + getDeliminator() + value);
        }
    }

    /**add a value onto the end of a field*/
    private void appendValue(int id, String field, String value) {
        final String current = getField(id, field);
        if (current.length() == 0)
            setField(id, field, value);
        else
            setField(id, field, current + " " + value);
    }

    /**drop values which only held the moved text, and the line breaks left at their ends*/
    private static String removeEmptyValues(String value) {
        String old;
        do {
            old = value;
            value = replaceAll(value, START_MARKER + "\n", START_MARKER);
            value = replaceAll(value, "\n" + END_MARKER, END_MARKER);
            value = replaceAll(value, START_MARKER + " " + END_MARKER, "");
            value = replaceAll(value, START_MARKER + END_MARKER, "");
        } while (!old.equals(value));
        return value;
    }

    /**
     * change the case of the text outside tokens: uppercase (or true), lowercase (or false),
     * capitalise (or capitals); anything else leaves it
     */
    private static String changeCase(String data, String mode) {

        mode = mode.trim().toLowerCase();
        final int type;
        if (mode.equals("uppercase") || mode.equals("true"))
            type = 1;
        else if (mode.equals("lowercase") || mode.equals("false"))
            type = 2;
        else if (mode.startsWith("capital") || mode.startsWith("captial"))
            type = 3;
        else
            return data;

        final String starts = start_token_deliminator == null ? "" : start_token_deliminator;
        final String ends = end_token_deliminator == null ? "" : end_token_deliminator;

        final StringBuffer output = new StringBuffer();
        boolean in_token = false, word_start = true;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (!in_token && starts.indexOf(c) != -1)
                in_token = true;

            if (!in_token) {
                if (type == 1)
                    c = Character.toUpperCase(c);
                else if (type == 2)
                    c = Character.toLowerCase(c);
                else if (Character.isLetter(c)) {
                    c = word_start ? Character.toUpperCase(c) : Character.toLowerCase(c);
                    word_start = false;
                } else
                    word_start = true;
            } else if (ends.indexOf(c) != -1)
                in_token = false;

            output.append(c);
        }
        return output.toString();
    }

    /**
     * text of a value without value markers and tokens, trimmed
     */
    private static String plainText(String value) {

        if (value == null)
            return "";

        value = replaceAll(replaceAll(value, START_MARKER, " "), END_MARKER, " ");
        if (start_token_deliminator != null && end_token_deliminator != null && start_token_deliminator.length() > 0)
            value = StripTags.strip(value);

        return value.trim();
    }

    /**first number in a value (markers and tokens ignored), else the default*/
    private static float getFirstNumber(String value, float default_value) {

        final String text = plainText(value);
        int start = -1, end = -1;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            final boolean digit = Character.isDigit(c) || (c == '.' && start != -1)
                    || (c == '-' && start == -1 && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)));
            if (digit && start == -1)
                start = i;
            else if (!digit && start != -1) {
                end = i;
                break;
            }
        }
        if (start == -1)
            return default_value;
        if (end == -1)
            end = text.length();

        try {
            return Float.parseFloat(text.substring(start, end));
        } catch (NumberFormatException e) {
            return default_value;
        }
    }

    /**value of name="value" inside a token*/
    private static String getTagAttribute(String tag, String name) {

        final String lower = tag.toLowerCase();
        int i = lower.indexOf(name + "=");
        if (i == -1)
            return "";
        i = i + name.length() + 1;
        if (i < tag.length() && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
            final int end = tag.indexOf(tag.charAt(i), i + 1);
            return end == -1 ? tag.substring(i + 1) : tag.substring(i + 1, end);
        }
        int end = i;
        while (end < tag.length() && tag.charAt(end) != ' ' && tag.charAt(end) != '>')
            end++;
        return tag.substring(i, end);
    }

    /**the values of a multi-valued entry (values_deliminator), trimmed*/
    private String[] splitValues(String value) {

        final String delim = values_deliminator;
        if (delim == null || delim.length() == 0 || value.indexOf(delim) == -1)
            return new String[]{value.trim()};

        final List values = new ArrayList();
        int pos = 0;
        while (true) {
            final int next = value.indexOf(delim, pos);
            if (next == -1) {
                values.add(value.substring(pos).trim());
                break;
            }
            values.add(value.substring(pos, next).trim());
            pos = next + delim.length();
        }

        final String[] result = new String[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) values.get(i);
        return result;
    }

    /**separator between several values in a field*/
    private String getDeliminator() {
        if (values_deliminator == null || values_deliminator.length() == 0)
            return " ";
        return values_deliminator;
    }

    /**true for fields holding data the rules, token map and size test work on*/
    private static boolean isDataField(String field) {
        return system_fields.indexOf("#" + field + "#") == -1 && !field.startsWith("IMAGE_");
    }

    /**a column of a rule row, "" if missing*/
    private static String getColumn(Element row, String column) {
        final String value = row.getAttributeValue(column);
        if (value == null)
            return "";
        return value;
    }

    /**true if a column of a rule row is true*/
    private static boolean getFlag(Element row, String column) {
        return getColumn(row, column).trim().equalsIgnoreCase("true");
    }

    /**value of a field ("" if absent or no field named)*/
    private String getField(int id, String field) {
        if (field == null || field.length() == 0)
            return "";
        return current_data.getField(field, id);
    }

    /**set a field, removing it when the value is empty*/
    private void setField(int id, String field, String value) {
        if (field == null || field.length() == 0)
            return;
        if (value == null || value.trim().length() == 0)
            current_data.getStory(id).removeAttribute(field);
        else
            current_data.setTextFieldValue(field, id, value);
    }

    /**replace every occurrence of a string*/
    private static String replaceAll(String value, String old_text, String new_text) {

        if (old_text.length() == 0 || value.indexOf(old_text) == -1)
            return value;

        final StringBuffer output = new StringBuffer();
        int pos = 0;
        int next;
        while ((next = value.indexOf(old_text, pos)) != -1) {
            output.append(value.substring(pos, next)).append(new_text);
            pos = next + old_text.length();
        }
        output.append(value.substring(pos));
        return output.toString();
    }

    /**start the global values again when a new story store is in use (a new file)*/
    private void resetGlobalValues() {
        if (global_owner != current_data) {
            global_owner = current_data;
            global_values.clear();
            global_overwrites.clear();
        }
    }
}
