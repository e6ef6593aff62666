/*
 * Stand-in for the old JPedal API (org.jpedal.utils.ToInteger), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.utils;

/**
 * read a whole number out of text
 */
public class ToInteger {

    /**
     * value of the whole number the text starts with, after leading white space and an optional
     * sign ("12", " -3 ", "42 pages" give 12, -3, 42); empty text gives 0.
     * @throws NumberFormatException if the text is null or starts with anything else
     */
    public static int getInteger(String value) {

        if (value == null)
            throw new NumberFormatException("null");

        final String text = value.trim();
        int i = 0;
        final int length = text.length();

        if (i < length && (text.charAt(i) == '-' || text.charAt(i) == '+'))
            i++;

        final int first_digit = i;
        while (i < length && Character.isDigit(text.charAt(i)))
            i++;

        if (length == 0)
            return 0;
        if (i == first_digit)
            throw new NumberFormatException("For input string: \"" + value + "\"");

        String number = text.substring(0, i);
        if (number.startsWith("+"))
            number = number.substring(1);

        return Integer.parseInt(number);
    }
}
