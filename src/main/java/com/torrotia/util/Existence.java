package com.torrotia.util;

/**
 * Used to denote if an object exists
 */
public enum Existence {
    /**
     * MAYBE means existence is not yet known; Global starts with this value.
     */
    YES, NO, MAYBE
}
