/*
 * Loads the native library once when the class initialises, and sends file encryption to its
 * native function.
 */
package com.torrotia;

import java.util.Locale;

public class SbCrypto {
    static {
        System.loadLibrary("sbcrypto");
    }

    private static native String sbEncryptFile(String filename, String devPin);

    public static String encryptFile(String filename, String devPin) {
        return sbEncryptFile(filename, devPin.toUpperCase(Locale.US));
    }
}
