/*
 * Checked IOException subtype for CBOR encoding errors; the diagnostics printer also throws it on
 * a break byte outside any indefinite-length item.
 */
package com.amazon.cbor;

import java.io.IOException;

/**
 * Indicates an error while encoding data to CBOR.
 */
public class CborEncodingException extends IOException {
    public CborEncodingException() { super(); }
    public CborEncodingException(final String message) { super(message); }
    public CborEncodingException(final String message, final Throwable cause) { super(message, cause); }
    public CborEncodingException(final Throwable cause) { super(cause); }
}
