/*
 * Cuts data at its first hyphen when that hyphen lies past index one, then truncates to
 * significant characters; "AB-12" with 5 gives "AB".
 */
package com.fenrevia.utils.functions;

public class GetSignificantCharacters {
    public static final String get(String data, int significant) {
        int i = data.indexOf("-");
        if (i > 1)
            data = data.substring(0, i);

        if (data.length() > significant)
            data = data.substring(0, significant);

        return data;
    }
}
