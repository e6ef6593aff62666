/*
 * Returns the trimmed text after the first "**" in name, or an empty string when name is null,
 * lacks "**", or starts with it.
 */
package com.fenrevia.utils.functions;

public class GetComment {
    public static final String get(String name) {

        String response = "";

        if (name != null) {
            int start = name.indexOf("**");
            if ((start > 0) && (name != null))
                response = name.substring(start + 2, name.length()).trim();
        }

        return response;

    }
}
