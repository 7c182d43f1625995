package com.velmeto.app.DEecrypt;

/**
 * Thrown when a Base64 text cannot be decoded.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String detail) {
        super(detail);
    }
}
