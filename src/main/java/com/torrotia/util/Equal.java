package com.torrotia.util;

/**
 * Simple utility to compare two objects with possible non-existent values
 */
public class Equal {

    /**
     * Tests two possibly null objects for equality.
     */
    public static boolean isEqual(Object a, Object b) {

        // Also covers the case where both are null, which counts as equal.
        if (a == b) {
            return true;
        } else if ((a == null) || (b == null)) {
            return false;
        } else {
            return a.equals(b);
        }
    }

}
