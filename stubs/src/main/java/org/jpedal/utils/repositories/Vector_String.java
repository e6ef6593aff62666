/*
 * Stand-in for the old JPedal API (org.jpedal.utils.repositories.Vector_String), written from this
 * project's callers. Not JPedal code.
 */
package org.jpedal.utils.repositories;

/**
 * growable list of String values. Reads outside the list give null, so callers may read one
 * past a row's last entry without harm.
 */
public class Vector_String extends Vector_Object {

    /**
     * new empty list (it grows as needed)
     */
    public Vector_String() {
        super(20);
    }

    /**
     * value at index or null if index is outside the list
     */
    public String elementAt(int index) {
        return (String) super.elementAt(index);
    }
}
