/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_String), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of String values. Reads outside the list give null, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_String {

    /**values held*/
    private String[] items;

    /**number of values held*/
    private int current_item = 0;

    /**
     * new empty list (it grows as needed)
     */
    public Vector_String() {
        items = new String[20];
    }

    /**
     * add value at end
     */
    public void addElement(String value) {
        ensureSize(current_item + 1);
        items[current_item] = value;
        current_item++;
    }

    /**
     * value at index or null if index is outside the list
     */
    public String elementAt(int index) {
        if (index < 0 || index >= current_item)
            return null;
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
            String[] temp = new String[new_size];
            System.arraycopy(items, 0, temp, 0, current_item);
            items = temp;
        }
    }
}
