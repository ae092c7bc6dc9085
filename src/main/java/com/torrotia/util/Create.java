/*
 * Creates an object of the given class through its accessible no-arg constructor, turning either
 * reflective failure into an IllegalArgumentException that names the class.
 */
package com.torrotia.util;

/**
 * Builds objects through their public no-arg constructor.
 */
public final class Create {

    private Create() {
    }

    public static <T> T instance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }
}
