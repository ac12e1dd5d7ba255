package com.amazon.dax.bits;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The CBOR segment pool with DynamoDB's set types: each set is a tag (3321 string set, 3322
 * number set, 3323 binary set) followed by a definite array of its elements.
 */
public class SegmentPool extends com.amazon.cbor.SegmentPool {
    // One shared pool per capacity, kept apart from the base class's pools
    private static final ConcurrentMap<Integer, SegmentPool> cPools = new ConcurrentHashMap<>();

    public static SegmentPool withCapacity(int capacity) {
        SegmentPool pool = cPools.get(capacity);
        if (pool == null) {
            pool = new SegmentPool(capacity);
            SegmentPool existing = cPools.putIfAbsent(capacity, pool);
            if (existing != null) {
                pool = existing;
            }
        }
        return pool;
    }

    public SegmentPool(int capacity) {
        super(capacity);
    }

    public Segment chainAppendCborStringSet(Segment segment, List<String> values) {
        segment = chainAppendSetPrefix(segment, 3321, values.size());
        for (String value : values) {
            segment = chainAppendCborString(segment, value);
        }
        return segment;
    }

    public Segment chainAppendCborNumberSet(Segment segment, List<String> values) {
        segment = chainAppendSetPrefix(segment, 3322, values.size());
        for (String value : values) {
            segment = chainAppendCborNumberString(segment, value);
        }
        return segment;
    }

    public Segment chainAppendCborBinarySet(Segment segment, List<ByteBuffer> values) {
        segment = chainAppendSetPrefix(segment, 3323, values.size());
        for (ByteBuffer value : values) {
            segment = chainAppendCborBinary(segment, value);
        }
        return segment;
    }

    private Segment chainAppendSetPrefix(Segment segment, int tag, int size) {
        segment = chainAppendCborTypePrefix(segment, 6 << 5, tag);
        return chainAppendCborArrayPrefix(segment, size);
    }
}
