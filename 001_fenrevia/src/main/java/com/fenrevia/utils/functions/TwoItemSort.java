/*
 * Insertion-sorts the inclusive index range start to stop of three parallel arrays in place,
 * ordering by tempdata1 then tempdata2 ascending and carrying tempdata3 along; both overloads, for
 * float and int keys, return the same tempdata3 array they were given.
 */
package com.fenrevia.utils.functions;

public class TwoItemSort {
    public static final int[] sort(final int start, final int stop, final float[] tempdata1, final float[] tempdata2, final int[] tempdata3) {

        int j;
        int k;
        int key;
        float key1;
        float key2;
        int key3;

        // A range with stop not above start leaves the arrays unchanged.
        for (j = start + 1; j <= stop; j++) {
            key1 = tempdata1[j];
            key2 = tempdata2[j];
            key3 = tempdata3[j];

            k = j - 1;
            key = start;

            while (k >= start) {
                // Only a strictly smaller pair moves ahead, so equal pairs keep their order; (1,5)
                // then (1,2) becomes (1,2),(1,5), with their tempdata3 values moved alongside.
                if ((key1 < tempdata1[k]) | ((key1 == tempdata1[k]) & (key2 < tempdata2[k]))) {
                    tempdata1[k + 1] = tempdata1[k];
                    tempdata2[k + 1] = tempdata2[k];
                    tempdata3[k + 1] = tempdata3[k];
                    key = start;
                } else {
                    key = k + 1;
                    // Forcing k below start ends the scan once the insertion slot key is found.
                    k = start - 1;
                }
                k--;
            }

            tempdata1[key] = key1;
            tempdata2[key] = key2;
            tempdata3[key] = key3;
        }

        return tempdata3;
    }

    public static final int[] sort(final int start, final int stop, final int[] tempdata1, final int[] tempdata2, final int[] tempdata3) {

        int j;
        int k;
        int key;
        int key1;
        int key2;
        int key3;

        for (j = start + 1; j <= stop; j++) {
            key1 = tempdata1[j];
            key2 = tempdata2[j];
            key3 = tempdata3[j];

            k = j - 1;
            key = start;

            while (k >= start) {
                if ((key1 < tempdata1[k]) | ((key1 == tempdata1[k]) & (key2 < tempdata2[k]))) {
                    tempdata1[k + 1] = tempdata1[k];
                    tempdata2[k + 1] = tempdata2[k];
                    tempdata3[k + 1] = tempdata3[k];
                    key = start;

                } else {
                    key = k + 1;
                    k = start - 1;
                }
                k--;
            }

            tempdata1[key] = key1;
            tempdata2[key] = key2;
            tempdata3[key] = key3;
        }

        return tempdata3;
    }

}
