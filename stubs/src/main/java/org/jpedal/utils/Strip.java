/*
 * Stand-in for the old JPedal API (org.jpedal.utils.Strip), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.utils;

/**
 * remove unwanted characters from text
 */
public class Strip {

    /**
     * collapse each run of spaces to one space, and each run of returns (with any spaces among
     * them) to one newline. Null gives an empty buffer.
     */
    public static StringBuffer removeMultipleSpacesAndReturns(String text) {

        final StringBuffer output = new StringBuffer();

        if (text == null)
            return output;

        final int length = text.length();
        int i = 0;

        while (i < length) {

            final char c = text.charAt(i);

            if (c == ' ' || c == '\n' || c == '\r') {

                //read the whole run of spaces and returns
                boolean has_return = false;
                while (i < length) {
                    final char w = text.charAt(i);
                    if (w == '\n' || w == '\r')
                        has_return = true;
                    else if (w != ' ')
                        break;
                    i++;
                }

                if (has_return)
                    output.append('\n');
                else
                    output.append(' ');

            } else {
                output.append(c);
                i++;
            }
        }

        return output;
    }

    /**
     * the line without its comment (the text from the first "**" after the line's first
     * character, as GetComment reads it), trimmed. Null gives null.
     */
    public static String stripComment(String line) {

        if (line == null)
            return null;

        final int comment = line.indexOf("**");
        if (comment > 0)
            line = line.substring(0, comment);

        return line.trim();
    }

    /**
     * the text without its trailing spaces. Null gives "".
     */
    public static String stripSpaces(String text) {

        if (text == null)
            return "";

        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ')
            end--;

        return text.substring(0, end);
    }
}
