package com.garrobex.ids;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 and UTF-8 conversions used by the storage, signing and post code.
 */
class StringUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private StringUtils() {
    }

    public static String toBase64(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the text is not base64.
     */
    public static byte[] fromBase64(final String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static byte[] toBytes(final String text) {
        return text.getBytes(UTF_8);
    }

    public static String toString(final byte[] bytes) {
        return new String(bytes, UTF_8);
    }
}
