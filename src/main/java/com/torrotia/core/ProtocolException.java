/*
 * Unchecked exception that carries another exception as its cause.
 */
package com.torrotia.core;

@SuppressWarnings("serial")
public class ProtocolException extends RuntimeException {

    public ProtocolException(Exception e) {
        super(e);
    }

}
