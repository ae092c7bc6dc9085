/*
 * Makes random nonces: createNonce fills 16 bytes from one shared SecureRandom and returns them
 * Base64-encoded.
 */
package com.garrobex.ids;

import java.security.SecureRandom;

class Entropy {

    private Entropy() {
    }

    private static final SecureRandom _secureRandom = new SecureRandom();

    public static String createNonce() {
        final byte[] nonce = new byte[16]; // 128 bits
        _secureRandom.nextBytes(nonce);
        return StringUtils.toBase64(nonce);
    }
}
