/*
 * A client error for a reply that could not be decoded, carrying either a message or the
 * underlying cause.
 */
package com.amazon.dax.client.exceptions;

import com.amazonaws.AmazonClientException;

/** A reply that could not be decoded. */
public class DecoderException extends AmazonClientException {
    private static final long serialVersionUID = 1L;

    public DecoderException(final String message) {
        super(message);
    }

    public DecoderException(final Throwable cause) {
        super(cause);
    }
}
