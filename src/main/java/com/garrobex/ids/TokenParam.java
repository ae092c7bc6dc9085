package com.garrobex.ids;

/**
 * A named parameter that goes with a token to the native callbacks.
 */
public class TokenParam {

    public final String name;
    public final String value;

    public TokenParam(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
}
