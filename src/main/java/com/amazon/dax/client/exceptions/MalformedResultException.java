package com.amazon.dax.client.exceptions;

import com.amazonaws.AmazonClientException;

/** A reply whose parts don't fit together, such as names and values of different counts. */
public class MalformedResultException extends AmazonClientException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; there is no constructor taking a cause.
     */
    public MalformedResultException(final String message) {
        super(message);
    }
}
