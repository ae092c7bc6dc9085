/*
 * Checked exception that carries a message, an underlying cause or both, so any caller must catch
 * or declare it.
 */
package com.garrobex.ids;

/**
 * A failure while encrypting, decrypting or signing.
 */
class CryptoException extends Exception {

    public CryptoException(final String message) {
        super(message);
    }

    public CryptoException(final Throwable cause) {
        super(cause);
    }

    public CryptoException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
