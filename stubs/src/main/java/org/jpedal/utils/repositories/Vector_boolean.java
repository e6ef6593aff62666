/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_boolean), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of boolean values. Reads outside the list give false, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_boolean {

    /**values held*/
    private boolean[] items;

    /**number of values held*/
    private int current_item = 0;

    /**
     * new list with room for size values (it grows as needed)
     */
    public Vector_boolean(int size) {
        if (size < 1)
            size = 1;
        items = new boolean[size];
    }

    /**
     * value at index or false if index is outside the list
     */
    public boolean elementAt(int index) {
        if (index < 0 || index >= current_item)
            return false;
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
        items[current_item] = false;
    }

    /**
     * set value at index, growing the list when index lies beyond its end (the gap reads as false)
     */
    public void setElementAt(boolean value, int index) {
        if (index < 0)
            return;
        if (index >= current_item) {
            ensureSize(index + 1);
            current_item = index + 1;
        }
        items[index] = value;
    }

    /**
     * insert value at index; later values move up one place. An index beyond the end grows the list
     */
    public void insertElementAt(boolean value, int index) {
        if (index < 0)
            index = 0;
        if (index >= current_item) {
            setElementAt(value, index);
            return;
        }
        ensureSize(current_item + 1);
        System.arraycopy(items, index, items, index + 1, current_item - index);
        items[index] = value;
        current_item++;
    }

    /**
     * make room for at least size values
     */
    private void ensureSize(int size) {
        if (size > items.length) {
            int new_size = items.length * 2;
            if (new_size < size)
                new_size = size;
            boolean[] temp = new boolean[new_size];
            System.arraycopy(items, 0, temp, 0, current_item);
            items = temp;
        }
    }
}
