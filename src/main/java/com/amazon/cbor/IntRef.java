package com.amazon.cbor;

/**
 * A mutable int, used to pass an offset into a decoder and get the advanced offset back.
 */
public class IntRef {
    /**
     * Read and advanced in place by the decoders.
     */
    public int value;

    public IntRef() {
    }

    public IntRef(int value) {
        this.value = value;
    }
}
