package com.amazon.dax.bits;

import com.amazon.cbor.CborInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A CBOR input stream with the helpers DAX replies need: optional (null) values and maps of
 * definite or indefinite length.
 */
public class DaxCborInputStream extends CborInputStream {
    public DaxCborInputStream(InputStream in) {
        super(in);
    }

    public DaxCborInputStream(InputStream in, int bufferSize) {
        super(in, bufferSize);
    }

    public DaxCborInputStream(byte[] src) {
        super(src);
    }

    /**
     * Consumes the next field and returns true if it is CBOR null; otherwise leaves it unread.
     */
    public boolean tryReadNull() throws IOException {
        // Only 0xf6 counts as null, so any other byte, including other simple values, is left for
        // the caller.
        if (fieldType() != 0xf6) {
            return false;
        }
        consumeField();
        return true;
    }

    /**
     * Reads a map header.
     *
     * @return the entry count, or -1 for an indefinite-length map
     */
    public int streamMapLength() throws IOException {
        // 0xbf opens an indefinite-length map; its header is consumed so the next read is the
        // first key.
        if (fieldType() == 0xbf) {
            consumeField();
            return -1;
        }
        return readMapLength();
    }

    /**
     * Tells whether a map or array has entries left. A count of 0 or more is the number of
     * entries left; a negative count stands for an indefinite length, whose break marker is
     * consumed when reached.
     */
    public boolean itemsRemaining(int count) throws IOException {
        // The count is never changed here; callers decrement a definite count after each entry.
        if (count >= 0) {
            return count > 0;
        }
        // 0xff is the CBOR break marker that closes an indefinite-length item.
        if (fieldType() == 0xff) {
            consumeField();
            return false;
        }
        return true;
    }
}
