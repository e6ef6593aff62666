/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_Object), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of Object values. Reads outside the list give null, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_Object {

    /**values held*/
    private Object[] items;

    /**number of values held*/
    private int current_item = 0;

    /**
     * new list with room for size values (it grows as needed)
     */
    public Vector_Object(int size) {
        if (size < 1)
            size = 1;
        items = new Object[size];
    }

    /**
     * add value at end
     */
    public void addElement(Object value) {
        ensureSize(current_item + 1);
        items[current_item] = value;
        current_item++;
    }

    /**
     * value at index or null if index is outside the list
     */
    public Object elementAt(int index) {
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
            Object[] temp = new Object[new_size];
            System.arraycopy(items, 0, temp, 0, current_item);
            items = temp;
        }
    }
}
