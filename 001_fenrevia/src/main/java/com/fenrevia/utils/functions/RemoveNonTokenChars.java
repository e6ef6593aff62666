/*
 * Deletes every colon from the given buffer in place and returns its text; i stays put after a
 * deletion so the shifted-in character is also checked.
 */
package com.fenrevia.utils.functions;

public class RemoveNonTokenChars {
    public static final String remove(StringBuffer tag) {
        int i = 0, count = tag.length();

        while (i < count) {
            if (":".indexOf(tag.charAt(i)) == -1)
                i++;
            else {
                tag.deleteCharAt(i);
                count--;
            }
        }

        return tag.toString();
    }
}
