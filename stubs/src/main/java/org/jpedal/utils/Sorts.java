/*
 * Stand-in for the old JPedal API (org.jpedal.utils.Sorts), written from this project's
 * callers. Not JPedal code.
 */
package org.jpedal.utils;

/**
 * quicksorts on int keys
 */
public class Sorts {

    /**
     * sort items by ascending key. Both arrays are reordered in place (they must be the same
     * length) and items is returned.
     */
    public static int[] quicksort(int[] keys, int[] items) {

        if (keys != null && items != null) {
            final int end = Math.min(keys.length, items.length) - 1;
            sortOneKey(keys, items, 0, end);
        }

        return items;
    }

    /**
     * sort in place, over the indices start to end (both included), by k1 then k2 then k3
     * ascending; names moves with the keys. An end past the arrays is taken as their last index.
     */
    public static void quicksort(int start, int end, int[] k1, int[] k2, int[] k3, String[] names) {

        int last = end;
        if (last > k1.length - 1)
            last = k1.length - 1;
        if (last > k2.length - 1)
            last = k2.length - 1;
        if (last > k3.length - 1)
            last = k3.length - 1;
        if (last > names.length - 1)
            last = names.length - 1;

        if (start < 0)
            start = 0;

        sortThreeKeys(k1, k2, k3, names, start, last);
    }

    /**
     * recursive quicksort of keys/items between left and right (included)
     */
    private static void sortOneKey(int[] keys, int[] items, int left, int right) {

        while (left < right) {

            final int pivot = keys[(left + right) >>> 1];
            int i = left, j = right;

            while (i <= j) {
                while (keys[i] < pivot)
                    i++;
                while (keys[j] > pivot)
                    j--;
                if (i <= j) {
                    swap(keys, i, j);
                    swap(items, i, j);
                    i++;
                    j--;
                }
            }

            //recurse into the smaller part, loop on the larger
            if (j - left < right - i) {
                sortOneKey(keys, items, left, j);
                left = i;
            } else {
                sortOneKey(keys, items, i, right);
                right = j;
            }
        }
    }

    /**
     * recursive quicksort on three keys between left and right (included)
     */
    private static void sortThreeKeys(int[] k1, int[] k2, int[] k3, String[] names, int left, int right) {

        while (left < right) {

            final int middle = (left + right) >>> 1;
            final int p1 = k1[middle], p2 = k2[middle], p3 = k3[middle];
            int i = left, j = right;

            while (i <= j) {
                while (compare(k1[i], k2[i], k3[i], p1, p2, p3) < 0)
                    i++;
                while (compare(k1[j], k2[j], k3[j], p1, p2, p3) > 0)
                    j--;
                if (i <= j) {
                    swap(k1, i, j);
                    swap(k2, i, j);
                    swap(k3, i, j);
                    final String temp = names[i];
                    names[i] = names[j];
                    names[j] = temp;
                    i++;
                    j--;
                }
            }

            if (j - left < right - i) {
                sortThreeKeys(k1, k2, k3, names, left, j);
                left = i;
            } else {
                sortThreeKeys(k1, k2, k3, names, i, right);
                right = j;
            }
        }
    }

    /**
     * order of (a1,a2,a3) against (b1,b2,b3)
     */
    private static int compare(int a1, int a2, int a3, int b1, int b2, int b3) {
        if (a1 != b1)
            return a1 < b1 ? -1 : 1;
        if (a2 != b2)
            return a2 < b2 ? -1 : 1;
        if (a3 != b3)
            return a3 < b3 ? -1 : 1;
        return 0;
    }

    /**
     * swap two values
     */
    private static void swap(int[] values, int i, int j) {
        final int temp = values[i];
        values[i] = values[j];
        values[j] = temp;
    }
}
