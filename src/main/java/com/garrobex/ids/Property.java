package com.garrobex.ids;

/**
 * A named user property, as stored by BBIDStorage and handed to the native callbacks.
 */
public class Property {

    public final String name;
    public final String value;

    public Property(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
}
