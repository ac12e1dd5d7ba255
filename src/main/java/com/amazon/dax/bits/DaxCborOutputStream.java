package com.amazon.dax.bits;

import com.amazon.cbor.CborOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A CBOR output stream that writes DynamoDB's set types: a tag (3321 string set, 3322 number
 * set, 3323 binary set) followed by a definite array of the elements.
 */
public class DaxCborOutputStream extends CborOutputStream {
    public DaxCborOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * The array length comes from values.size(), and elements go out in list order with no sorting
     * or duplicate check. An empty list writes the tag and a zero-length array.
     */
    public void writeStringSet(List<String> values) throws IOException {
        writeTag(3321);
        writeArrayHeader(values.size());
        for (String value : values) {
            writeString(value);
        }
    }

    /**
     * Each element is handed to writeNumber as text, unchanged.
     */
    public void writeNumberSet(List<String> values) throws IOException {
        writeTag(3322);
        writeArrayHeader(values.size());
        for (String value : values) {
            writeNumber(value);
        }
    }

    public void writeBinarySet(List<ByteBuffer> values) throws IOException {
        writeTag(3323);
        writeArrayHeader(values.size());
        for (ByteBuffer value : values) {
            writeBinary(value);
        }
    }
}
