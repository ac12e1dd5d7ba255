package com.amazon.cbor;

import java.io.InputStream;

/**
 * An always-empty stream, the source behind array-backed and not yet initialised CBOR streams.
 */
public class NonInputStream extends InputStream {
    public static final NonInputStream THE = new NonInputStream();

    private NonInputStream() {
    }

    @Override
    public int read() {
        // Every read reports end of stream at once.
        return -1;
    }
}
