/*
 * Orders strings with insertion sort, using a case-insensitive comparison that ignores
 * punctuation. The array form first copies the non-null entries into a new array and sorts that
 * ascending, leaving the caller's array untouched. The Vector form sorts its argument in place
 * and, because its test is inverted, yields descending order. Both forms rely on compare and
 * stripChars.
 */
package com.fenrevia.utils.functions;

import java.util.Vector;

public class OneItemSort {

    public static final String[] sort(String[] tempData) {

        int j, k, key;
        String key2;

        //get values we want to store and remove nulls first
        int index = 0;
        int start = 0;
        int stop = 0;

        int count = tempData.length;
        String[] array = new String[count];
        for (int i = 0; i < count; i++)
            if (tempData[i] != null) {
                array[index] = tempData[i];
                index++;
            }

        // Compacting to index entries means the loop below never sees a null; an all-null input
        // returns an empty array.
        String[] temp = new String[index];
        System.arraycopy(array, 0, temp, 0, index);
        tempData = temp;

        start = 0;
        stop = tempData.length - 1;

        //rest is insertion sort
        for (j = start + 1; j <= stop; j++) {
            key2 = tempData[j];
            k = j - 1;
            key = start;

            while (k >= start) {
                // The scan stops at the first element smaller than key2; equal-comparing elements
                // are shifted past, so ties do not keep their input order.
                if (compare(key2, tempData[k])) {
                    key = k + 1;
                    k = start - 1;
                } else {
                    tempData[k + 1] = tempData[k];
                    key = start;
                }
                k--;
            }
            tempData[key] = key2;
        }

        return tempData;
    }

    public static final Vector sort(Vector tempData) {

        int j, k, key;
        String key2;

        //rest is insertion sort
        int start = 0;
        int stop = tempData.size() - 1;

        for (j = start + 1; j <= stop; j++) {
            key2 = (String) tempData.get(j);
            k = j - 1;
            key = start;

            while (k >= start) {
                // Here equal-comparing elements stop the scan, so ties keep their order while
                // larger strings move to the front.
                if (!compare(key2, (String) tempData.get(k))) {
                    key = k + 1;
                    k = start - 1;
                } else {
                    tempData.set(k + 1, tempData.get(k));
                    key = start;
                }
                k--;
            }
            tempData.set(key, key2);
        }

        return tempData;
    }

    /**
     * Keeps only letters, digits and whitespace, so "a-b c" becomes "ab c".
     */
    private static char[] stripChars(char[] name) {

        int i, count = name.length, j = 0;
        char[] temp = new char[count];

        for (i = 0; i < count; i++) {
            if ((Character.isLetterOrDigit(name[i])) | (Character.isWhitespace(name[i]))) {
                temp[j] = name[i];
                j++;
            }
        }

        char[] returnData = new char[j];
        System.arraycopy(temp, 0, returnData, 0, j);

        return returnData;
    }

    /**
     * Returns true only when str1 sorts after str2 at the first differing character of the
     * lowercased, stripped forms; equal strings or a prefix give false, e.g. "b-1" against "B2"
     * compares "b1" with "b2" and gives false.
     */
    private static final boolean compare(String str1, String str2) {
        boolean order = false;

        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();

        char[] char1 = str1.toCharArray();
        char[] char2 = str2.toCharArray();

        char1 = stripChars(char1);
        char2 = stripChars(char2);

        int l1 = char1.length;
        int l2 = char2.length;
        int l = l1;
        int i = 0;

        if (l > l2) {
            l = l2;
        }

        while (i < l) {
            if (char1[i] > char2[i]) {
                i = l + 1;
                order = true;
            } else if (char1[i] < char2[i]) {
                i = l + 1;
                order = false;
            }
            i++;
        }
        return order;
    }
}
