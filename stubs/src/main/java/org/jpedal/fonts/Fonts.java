/*
 * Stand-in for the old JPedal API (org.jpedal.fonts.Fonts), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * handling of the font tokens in decoded text. Text from PdfDecoder carries each run of one font
 * as &lt;FONT name="family" size="N"&gt;text&lt;/FONT&gt;.
 */
public class Fonts {

    /**start of an opening font token*/
    private static final String FONT_START = "<FONT ";

    /**closing font token*/
    private static final String FONT_END = "</FONT>";

    /**
     * tidy the font tokens: where a run is closed and the same font opens again with only white
     * space between, the two runs become one; runs holding no text are dropped. Null gives "".
     */
    public static String cleanupTokens(String content) {

        if (content == null)
            return "";

        final List pieces = split(content);
        final List output = new ArrayList();
        final List open_fonts = new ArrayList();

        //font closed by the last close token still in output (null if none)
        String last_closed = null;
        int last_close_index = -1;

        for (int i = 0; i < pieces.size(); i++) {

            final String piece = (String) pieces.get(i);

            if (isOpenToken(piece)) {

                //same font again after only white space: drop the close and this open
                if (last_closed != null && last_closed.equals(piece) && onlyWhiteSpaceAfter(output, last_close_index)) {
                    output.remove(last_close_index);
                    open_fonts.add(piece);
                    last_closed = null;
                    last_close_index = -1;
                    continue;
                }

                open_fonts.add(piece);
                output.add(piece);
                last_closed = null;

            } else if (piece.equals(FONT_END)) {

                String opened = null;
                if (!open_fonts.isEmpty())
                    opened = (String) open_fonts.remove(open_fonts.size() - 1);

                //empty run: drop the open token instead of writing the close
                if (opened != null && !output.isEmpty() && opened.equals(output.get(output.size() - 1))) {
                    output.remove(output.size() - 1);
                    continue;
                }

                output.add(piece);
                last_closed = opened;
                last_close_index = output.size() - 1;

            } else {
                output.add(piece);
                if (piece.trim().length() > 0)
                    last_closed = null;
            }
        }

        final StringBuffer result = new StringBuffer(content.length());
        for (int i = 0; i < output.size(); i++)
            result.append((String) output.get(i));

        return result.toString();
    }

    /**
     * the fonts used, one text line of content per output line (lines joined with "\n"): each
     * line holds the opening font tokens in effect on that line (the font open at its start, then
     * each opened in it, each once), written one after another, so every token ends in '&gt;'.
     * Lines without a font are left out.
     */
    public static String extractFontsList(String content) {

        if (content == null)
            return "";

        final List pieces = split(content);
        final List open_fonts = new ArrayList();
        final StringBuffer result = new StringBuffer();
        List line_fonts = new ArrayList();

        for (int i = 0; i < pieces.size(); i++) {

            final String piece = (String) pieces.get(i);

            if (isOpenToken(piece)) {
                open_fonts.add(piece);
                if (!line_fonts.contains(piece))
                    line_fonts.add(piece);
            } else if (piece.equals(FONT_END)) {
                if (!open_fonts.isEmpty())
                    open_fonts.remove(open_fonts.size() - 1);
            } else {
                //a new line starts with the font open at that point
                int nl = piece.indexOf('\n');
                while (nl != -1) {
                    addLine(result, line_fonts);
                    line_fonts = new ArrayList();
                    if (!open_fonts.isEmpty() && nl + 1 < piece.length())
                        line_fonts.add(open_fonts.get(open_fonts.size() - 1));
                    nl = piece.indexOf('\n', nl + 1);
                }
            }
        }
        addLine(result, line_fonts);

        return result.toString();
    }

    /**
     * append one line of font tokens (nothing if there are none)
     */
    private static void addLine(StringBuffer result, List line_fonts) {

        if (line_fonts.isEmpty())
            return;

        if (result.length() > 0)
            result.append('\n');

        for (int i = 0; i < line_fonts.size(); i++)
            result.append((String) line_fonts.get(i));
    }

    /**
     * true if piece is an opening font token
     */
    private static boolean isOpenToken(String piece) {
        return piece.startsWith(FONT_START) && piece.endsWith(">");
    }

    /**
     * true if every piece after index in output is white space text
     */
    private static boolean onlyWhiteSpaceAfter(List output, int index) {
        if (index < 0)
            return false;
        for (int i = index + 1; i < output.size(); i++) {
            if (((String) output.get(i)).trim().length() > 0)
                return false;
        }
        return true;
    }

    /**
     * split content into font tokens and the text between them
     */
    private static List split(String content) {

        final List pieces = new ArrayList();
        int position = 0;
        final int length = content.length();

        while (position < length) {

            final int open = content.indexOf(FONT_START, position);
            final int close = content.indexOf(FONT_END, position);

            int next = -1;
            if (open != -1 && (close == -1 || open < close))
                next = open;
            else if (close != -1)
                next = close;

            if (next == -1) {
                pieces.add(content.substring(position));
                break;
            }

            if (next > position)
                pieces.add(content.substring(position, next));

            if (next == close) {
                pieces.add(FONT_END);
                position = close + FONT_END.length();
            } else {
                final int end = content.indexOf('>', open);
                if (end == -1) {
                    pieces.add(content.substring(open));
                    break;
                }
                pieces.add(content.substring(open, end + 1));
                position = end + 1;
            }
        }

        return pieces;
    }
}
