package com.amazon.dax.bits.dynamodb;

import java.nio.charset.StandardCharsets;

/**
 * The DynamoDB attribute types, each with the type name that attribute_type compares against.
 */
public enum DynamoDbType {
    String("S"),
    Number("N"),
    Binary("B"),
    StringSet("SS"),
    NumberSet("NS"),
    BinarySet("BS"),
    List("L"),
    Map("M"),
    Bool("BOOL"),
    Null("NULL"),
    /**
     * Unknown has an empty name, so its bytes are a zero-length array.
     */
    Unknown("");

    private final byte[] mTypeDefBytes;

    DynamoDbType(java.lang.String typeDef) {
        mTypeDefBytes = typeDef.getBytes(StandardCharsets.UTF_8);
    }

    /** The UTF-8 bytes of the type name, e.g. "SS" for StringSet. */
    public byte[] getTypeDefBytes() {
        // This returns the shared array itself, so writing into it changes it for every caller.
        return mTypeDefBytes;
    }
}
