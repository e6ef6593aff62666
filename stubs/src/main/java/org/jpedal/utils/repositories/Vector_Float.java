/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_Float), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of float values. Reads outside the list give 0, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_Float {

    /**values held*/
    private float[] items;

    /**number of values held*/
    private int current_item = 0;

    /**
     * new empty list (it grows as needed)
     */
    public Vector_Float() {
        items = new float[20];
    }

    /**
     * add value at end
     */
    public void addElement(float value) {
        ensureSize(current_item + 1);
        items[current_item] = value;
        current_item++;
    }

    /**
     * value at index or 0 if index is outside the list
     */
    public float elementAt(int index) {
        if (index < 0 || index >= current_item)
            return 0;
        return items[index];
    }

    /**
     * make room for at least size values
     */
    private void ensureSize(int size) {
        if (size > items.length) {
            int new_size = items.length * 2;
            if (new_size < size)
                new_size = size;
            float[] temp = new float[new_size];
            System.arraycopy(items, 0, temp, 0, current_item);
            items = temp;
        }
    }
}
