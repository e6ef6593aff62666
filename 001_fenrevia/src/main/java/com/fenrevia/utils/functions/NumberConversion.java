/*
 * Maps number strings to English words through a HashMap filled once, at construction, from a flat
 * key-then-value array.
 */
package com.fenrevia.utils.functions;

import java.io.Serializable;
import java.util.HashMap;

public class NumberConversion implements Serializable {

    /**
     * Pairs of key then word, with both "01"-"09" and "1"-"10" mapping to uppercase words, so the
     * array length must stay even.
     */
    private String[] default_values = {"01", "ONE", "02", "TWO", "03", "THREE", "04", "FOUR", "05", "FIVE", "06", "SIX", "07", "SEVEN", "08", "EIGHT", "09", "NINE",
            "1", "ONE", "2", "TWO", "3", "THREE", "4", "FOUR", "5", "FIVE", "6", "SIX", "7", "SEVEN", "8", "EIGHT", "9", "NINE", "10", "TEN"};

    private HashMap values = new HashMap();

    public NumberConversion() {
        init();
    }

    public final String get(String key) {
        // Returns null for any key not in the table, such as "11" or "00".
        return (String) values.get(key);
    }

    final void init() {
        int count = default_values.length;
        for (int i = 0; i < count; i = i + 2)
            values.put(default_values[i], default_values[i + 1]);
    }
}
