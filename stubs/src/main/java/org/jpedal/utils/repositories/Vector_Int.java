/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_Int), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of int values. Reads outside the list give 0, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_Int {

    /**values held*/
    private int[] items;

    /**number of values held*/
    private int current_item = 0;

    /**
     * new list with room for size values (it grows as needed)
     */
    public Vector_Int(int size) {
        if (size < 1)
            size = 1;
        items = new int[size];
    }

    /**
     * add value at end
     */
    public void addElement(int value) {
        ensureSize(current_item + 1);
        items[current_item] = value;
        current_item++;
    }

    /**
     * value at index or 0 if index is outside the list
     */
    public int elementAt(int index) {
        if (index < 0 || index >= current_item)
            return 0;
        return items[index];
    }

    /**
     * number of values held
     */
    public int size() {
        return current_item;
    }

    /**
     * remove value at index; later values move down one place. An index outside the list is ignored
     */
    public void removeElementAt(int index) {
        if (index < 0 || index >= current_item)
            return;
        System.arraycopy(items, index + 1, items, index, current_item - index - 1);
        current_item--;
        items[current_item] = 0;
    }

    /**
     * make room for at least size values
     */
    private void ensureSize(int size) {
        if (size > items.length) {
            int new_size = items.length * 2;
            if (new_size < size)
                new_size = size;
            int[] temp = new int[new_size];
            System.arraycopy(items, 0, temp, 0, current_item);
            items = temp;
        }
    }
}
