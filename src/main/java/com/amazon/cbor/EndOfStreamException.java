package com.amazon.cbor;

import java.io.EOFException;

/**
 * Thrown when a CBOR stream ends before the item being read is complete.
 */
public class EndOfStreamException extends EOFException {
    /**
     * The stream argument is not kept; the message is always the same.
     */
    public EndOfStreamException(CborInputStream in) {
        super("Unexpected end of CBOR stream");
    }
}
