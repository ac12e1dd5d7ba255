/*
 * Decodes CBOR data item by item from an InputStream or a byte array, keeping unread bytes in
 * mBuffer between mPos and mEnd. readRawFieldType parses one item head into mFieldType and
 * mFieldValue and caches it until consumeField clears mFieldType, so callers can peek at a head
 * before deciding how to read it. The typed readers, readObject, skipObject and readRawObject
 * build on that head cache and pull payload bytes through the rawRead, rawSkip and growBuffer
 * helpers. Strings can also be read piecewise through the InputStream methods, which keep their
 * progress in mStreamDepth and mStreamChunk and refuse head parsing meanwhile. An optional byte
 * limit is enforced by swapping mIn for a Limiter.
 */
package com.amazon.cbor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Concise Binary Object Representation (CBOR) Format Stream.
 */
public class CborInputStream extends InputStream {
    /** Support for the LocalDateTime and ZonedDateTime classes when java.time is available. */
    private static final MethodHandle cToZonedDateTime;
    /**
     * Both date-time handles take the tag 0 text; when java.time cannot be loaded they are
     * identity handles, so the text comes back unchanged.
     */
    private static final MethodHandle cToLocalDateTime;

    /** Support for the Instant class when java.time is available. */
    private static final MethodHandle cToInstantFromLong;
    /**
     * Handle for Instant.ofEpochSecond(seconds, nanos); the BigDecimal path ends here after
     * splitting a timestamp into whole seconds and a nanosecond adjustment.
     */
    private static final MethodHandle cToInstantFromSecondsNanos;
    /**
     * Routes through do_toInstant(double), which widens the double to a BigDecimal so fractional
     * seconds keep their nanoseconds.
     */
    private static final MethodHandle cToInstantFromDouble;
    /**
     * Routes through do_toInstant(BigInteger), which accepts only values that fit in a long.
     */
    private static final MethodHandle cToInstantFromBigInteger;
    private static final MethodHandle cToInstantFromBigDecimal;

    static {
        MethodHandle toZonedDateTime;
        MethodHandle toLocalDateTime;
        MethodHandle toInstantFromLong;
        MethodHandle toInstantFromSecondsNanos;
        MethodHandle toInstantFromDouble;
        MethodHandle toInstantFromBigInteger;
        MethodHandle toInstantFromBigDecimal;
        // Every handle is resolved inside one try block, so a failure on any of them, such as a
        // runtime without java.time, switches all of them to the fallbacks below together.
        try {
            Class<?> clazz = Class.forName("java.time.ZonedDateTime");
            Method method = clazz.getMethod("parse", CharSequence.class);
            toZonedDateTime = MethodHandles.lookup().unreflect(method);

            clazz = Class.forName("java.time.LocalDateTime");
            method = clazz.getMethod("parse", CharSequence.class);
            toLocalDateTime = MethodHandles.lookup().unreflect(method);

            clazz = Class.forName("java.time.Instant");
            method = clazz.getMethod("ofEpochSecond", long.class);
            toInstantFromLong = MethodHandles.lookup().unreflect(method);
            method = clazz.getMethod("ofEpochSecond", long.class, long.class);
            toInstantFromSecondsNanos = MethodHandles.lookup().unreflect(method);

            // The double, BigInteger and BigDecimal handles point at this class's own do_toInstant
            // overloads rather than at java.time, yet they are bound only after the java.time
            // lookups above succeed.
            MethodType type = MethodType.methodType(Object.class, double.class);
            toInstantFromDouble = MethodHandles.lookup().findStatic(CborInputStream.class, "do_toInstant", type);

            type = MethodType.methodType(Object.class, BigInteger.class);
            toInstantFromBigInteger = MethodHandles.lookup().findStatic(CborInputStream.class, "do_toInstant", type);

            type = MethodType.methodType(Object.class, BigDecimal.class);
            toInstantFromBigDecimal = MethodHandles.lookup().findStatic(CborInputStream.class, "do_toInstant", type);

        } catch (Exception e) {
            // Fallbacks return their single argument as is, so callers receive the decoded string
            // or number in place of a date-time object; the seconds-and-nanos handle is built to
            // throw instead.
            toZonedDateTime = MethodHandles.identity(Object.class);
            toLocalDateTime = MethodHandles.identity(Object.class);
            toInstantFromLong = MethodHandles.identity(Object.class);
            toInstantFromSecondsNanos = MethodHandles.throwException(Object.class, UnsupportedOperationException.class);
            toInstantFromDouble = MethodHandles.identity(Object.class);
            toInstantFromBigInteger = MethodHandles.identity(Object.class);
            toInstantFromBigDecimal = MethodHandles.identity(Object.class);
        }

        // Locals are assigned first because a static final field may be set only once, and each
        // must get a value on both the success and the failure path.
        cToZonedDateTime = toZonedDateTime;
        cToLocalDateTime = toLocalDateTime;
        cToInstantFromLong = toInstantFromLong;
        cToInstantFromSecondsNanos = toInstantFromSecondsNanos;
        cToInstantFromDouble = toInstantFromDouble;
        cToInstantFromBigInteger = toInstantFromBigInteger;
        cToInstantFromBigDecimal = toInstantFromBigDecimal;
    }

    /**
     * Minimum buffer that can be supplied to the constructor.
     */
    private static final int MIN_BUFFER_SIZE = 9;

    /**
     * Shared result for every zero-length byte string, so it must never be written to;
     * readBytesForBigInteger copies rather than changes it in place.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Source of further bytes; replaced by a Limiter while limit() is in force and by the new
     * source in init().
     */
    private InputStream mIn;
    /**
     * Integer.MAX_VALUE means no limit. While a Limiter is installed, the Limiter constructor and
     * its reads assign this outer field directly, so it holds how many bytes may still come from
     * the source beyond those already buffered.
     */
    private int mLimit = Integer.MAX_VALUE;

    /**
     * Holds bytes read ahead of the decoder; the unread ones are always the range from mPos up to
     * mEnd.
     */
    private final byte[] mBuffer;
    private int mPos;
    private int mEnd;

    /**
     * -1 if field has not been read yet. When the field type has been consumed, mFieldType is
     * set -1. The stream methods should not rely on the -1 value of mFieldType,
     * they must use mStreamDepth to detect read-in-stream.
     */
    private int mFieldType;
    /**
     * Argument decoded from the cached head: the count, length or tag number for most major types,
     * the raw bit pattern for floats, and 0 for additional info 31. It is unsigned, so values of
     * 2^63 and above appear negative.
     */
    private long mFieldValue;

    /**
     * Streaming counters. -1 means the stream is not in read-in-stream mode
     */
    private int mStreamDepth = -1;

    /**
     * Streaming counters. The high bit says is the stream a byte or text.
     */
    private int mStreamChunk;

    public CborInputStream(InputStream in) {
        this(in, 8192);
    }

    public CborInputStream(InputStream in, int bufferSize) {
        mIn = in;
        // At least 9 bytes, the longest item head (one initial byte plus an 8-byte argument), so
        // growBuffer can always gather a whole head in the buffer.
        mBuffer = new byte[Math.max(MIN_BUFFER_SIZE, bufferSize)];
        mFieldType = -1;
    }

    /**
     * Starts with buffer[offset..offset+length) as already buffered input and keeps the array as
     * the working buffer for later refills. The OR of the three values is negative if any one is,
     * catching a negative offset, an overflowing offset plus length and a range past the array end
     * in one test.
     */
    public CborInputStream(InputStream in, byte[] buffer, int offset, int length) {
        if (buffer.length < MIN_BUFFER_SIZE ||
            (offset | (offset + length) | (buffer.length - (offset + length))) < 0) {
            throw new IllegalArgumentException();
        }
        mIn = in;
        mBuffer = buffer;
        mPos = offset;
        mEnd = offset + length;
        mFieldType = -1;
    }

    public CborInputStream(byte[] src) {
        this(src, 0, src.length);
    }

    public CborInputStream(byte[] src, int offset) {
        this(src, offset, src.length - offset);
    }

    /**
     * The caller's array is used directly as the buffer, without copying, and further reads go to
     * NonInputStream.THE.
     */
    public CborInputStream(byte[] src, int offset, int length) {
        mIn = NonInputStream.THE;
        mBuffer = src;
        mPos = offset;
        mEnd = offset + length;
        mFieldType = -1;
    }

    /**
     * Rebinds this decoder to a new source, dropping buffered bytes, any cached head and any
     * streaming state while keeping the buffer array; mLimit is left as it is.
     */
    public void init(InputStream toWrap) throws IOException {
        mPos = 0;
        mEnd = 0;
        mStreamDepth = -1;
        mFieldType = -1;
        mStreamChunk = 0;
        mFieldValue = 0;
        mIn = toWrap;
    }

    /**
     * Configure an input size limit, returning the old limit. Setting a limit of 0 removes the
     * limit
     */
    public int limit(int limit) {
        // First undoes any earlier limit. If the old Limiter had shortened mEnd (mBufEndPos not
        // negative), the unread bytes left inside that limit are returned and mEnd is restored;
        // otherwise the return is what remained of the source budget in mLimit. Without an earlier
        // limit the result is -1.
        final int oldLimit;
        if (mIn instanceof Limiter) {
            Limiter lin = (Limiter) mIn;
            int end = lin.mBufEndPos;
            if (end < 0) {
                oldLimit = mLimit;
            } else {
                oldLimit = mEnd - mPos;
                mEnd = end;
            }
            mIn = lin.mSource;
            mLimit = Integer.MAX_VALUE;
        } else {
            oldLimit = -1;
        }
        // The new limit counts buffered bytes first. Example: mPos 10, mEnd 100 and limit 30 give
        // 30 - 90 = -60, so mEnd drops to 40 and the Limiter, remembering 100, lets no source
        // bytes through; limit 200 instead leaves 110 bytes to be drawn from the source.
        if (limit > 0) {
            limit -= mEnd - mPos;
            if (limit < 0) {
                mIn = new Limiter(mIn, mEnd, 0);
                mEnd += limit;
            } else {
                mIn = new Limiter(mIn, -1, limit);
            }
        }
        return oldLimit;
    }

    /**
     * Looks only at buffered bytes, so it is false whenever the buffer is drained even if mIn
     * still has data.
     */
    public boolean hasMore() {
        return (mEnd - mPos) > 0;
    }

    @Override
    public int available() throws IOException {
        // Reports only what mIn can supply; bytes already in mBuffer are not added.
        return mIn.available();
    }

    @Override
    public int read() throws IOException {
        // Reads one payload byte of the string being streamed, entering streaming mode on the next
        // string item if needed. A chunk size of 0 means the string is finished, giving -1;
        // running out of input inside a chunk throws.
        int chunk = streamChunk();
        if (chunk <= 0) {
            return -1;
        }
        int b = rawRead();
        if (b < 0) {
            throw new EndOfStreamException(this);
        }
        // Only the low 31 bits count remaining bytes; the high bit, which marks a text string, is
        // carried over.
        mStreamChunk = (mStreamChunk & 0x80000000) | (chunk - 1);
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Reads at most what is left of the current chunk, so a single call never crosses a chunk
        // boundary and may return less than len while more chunks follow.
        int chunk = streamChunk();
        if (chunk <= 0) {
            if (len < 0) {
                throw new IndexOutOfBoundsException();
            }
            return -1;
        }
        int amt = rawRead(b, off, Math.min(chunk, len));
        if (amt < 0) {
            throw new EndOfStreamException(this);
        }
        mStreamChunk = (mStreamChunk & 0x80000000) | (chunk - amt);
        return amt;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skips within the current chunk only, so the return may be less than n even when more
        // chunks follow; no progress on a positive n is treated as truncated input.
        int chunk = streamChunk();
        if (chunk <= 0) {
            return 0;
        }
        int amt = (int) rawSkip(Math.min(chunk, n));
        if (amt <= 0) {
            if (n > 0) {
                throw new EndOfStreamException(this);
            }
            return 0;
        }
        mStreamChunk = (mStreamChunk & 0x80000000) | (chunk - amt);
        return amt;
    }

    /**
     * Enters streaming mode on the next string item, skipping tags, without reading payload, so
     * read and skip can follow.
     */
    public void beginStream() throws IOException {
        streamChunk();
    }

    /**
     * Allowed only after the whole string was read: depth 0 and no bytes left in the last chunk.
     * Resetting depth to -1 lets fieldType parse heads again.
     */
    public void endStream() throws IOException {
        if (mStreamDepth != 0 || (mStreamChunk & 0x7fffffff) != 0) {
            if (mStreamDepth < 0) {
                throw new IllegalStateException("Not in streaming mode");
            } else {
                throw new IllegalStateException("Not finished reading from stream");
            }
        }
        mStreamDepth = -1;
    }

    /**
     * Returns the bytes left in the current chunk, loading the next chunk head when the current
     * one is used up, and 0 once the string has ended. mStreamDepth is 0 for a definite-length
     * string, which is its own single chunk, and otherwise counts how many indefinite-length
     * strings are open; mStreamChunk keeps the text flag in its high bit and the remaining count
     * in the low 31 bits.
     */
    private int streamChunk() throws IOException {
        int depth = mStreamDepth;
        int chunk;
        if (depth < 0) {
            for (;;) {
                int type = fieldType();
                switch (type >> 5) {
                case 2:
                    chunk = 0; // byte string
                    break;
                case 3:
                    chunk = 0x80000000; // text string
                    break;
                case 6:
                    consumeField();
                    continue;
                default:
                throw new IllegalStateException("Not a streamable string type");
                }
                // An indefinite head (additional info 31) has field value 0, so its first chunk
                // size is 0 and the code below goes on to fetch the first real chunk.
                depth = (type & 0x1f) == 31 ? 1 : 0;
                int size = intFieldLength();
                chunk |= size;

                consumeField();
                mStreamDepth = depth;
                mStreamChunk = chunk;
                break;
            }
        } else {
            chunk = mStreamChunk;
        }
        int size = chunk & 0x7fffffff;
        // A definite string returns its remaining count, including 0 when it is done; an
        // indefinite one with bytes left in the chunk returns them too.
        if (size != 0 || depth == 0) {
            return size;
        }
        // Streaming mode is switched off while chunk heads are parsed, because readRawFieldType
        // refuses to parse heads while mStreamDepth is 0 or more.
        mStreamDepth = -1;
        for (;;) {
            int type = fieldType();
            // Each chunk must be the same kind of string as the stream: chunk is negative exactly
            // when the text bit is set. Tags between chunks are skipped.
            switch (type >> 5) {
            default:
                throw new CborEncodingException("Switched stream type");
            case 2:
                if (chunk < 0){
                    throw new CborEncodingException("Switched stream type");
                }
                break;
            case 3:
                if (chunk >= 0) {
                    throw new CborEncodingException("Switched stream type");
                }
                break;
            case 6:
                consumeField();
                continue;
            // Only the break byte 0xff is allowed here; it closes one indefinite level, and the
            // stream ends when none remain open.
            case 7:
                if (type != 0xff) {
                    throw new CborEncodingException("Switched stream type");
                }
                consumeField();
                if (--depth == 0) {
                    mStreamDepth = 0;
                    return 0;
                }
                continue;
            }
            size = intFieldLength();
            // Empty chunks are skipped. A nested indefinite head also has size 0 and opens another
            // level; the increment is checked against overflow of depth.
            if (size != 0) {
                consumeField();
                mStreamDepth = depth;
                mStreamChunk = (chunk & 0x80000000) | size;
                return size;
            }
            if ((type & 0x1f) == 31 && ++depth < 0) {
                throw new CborEncodingException("Stream depth");
            }
            consumeField();
        }
    }

    /**
     * Peeks at the head of the next item without consuming it; -1 at end of input.
     */
    public int fieldType() throws IOException {
        return readRawFieldType(null);
    }

    /**
     * Parses the next head once and caches it: while mFieldType is 0 or more the same type is
     * returned and nothing is read or written. The top 3 bits of the initial byte give the major
     * type and the low 5 the additional info; 24 to 27 mean a 1, 2, 4 or 8 byte big-endian
     * argument follows. When out is given, the head bytes are copied to it, but only on the call
     * that parses the head.
     */
    public int readRawFieldType(OutputStream out) throws IOException {
        int type = mFieldType;
        if (type >= 0) {
            return type;
        }
        if (mStreamDepth >= 0) {
            throw new IllegalStateException("Streaming mode");
        }
        final long field;
        int pos = mPos;
        int avail = mEnd - pos;
        byte[] buf = mBuffer;
        // An empty buffer is refilled from the start; no input at all is reported as -1 rather
        // than an exception.
        if (avail <= 0) {
            avail = mIn.read(buf, 0, buf.length);
            if (avail <= 0) {
                return mFieldType = -1;
            }
            pos = 0;
            mPos = pos;
            mEnd = avail;
        }
        int rawStartPos = pos;
        type = buf[pos++] & 0xff;
        switch (type & 0x1f) {
        case 24:
            // If fewer than 1 + n bytes are buffered, mPos is moved back to the initial byte and
            // growBuffer fetches the rest. Example for case 26: avail 3 needs 4 - 3 + 1 = 2 more
            // bytes. Compaction may move the head to the buffer start, so the positions are taken
            // again from mPos.
            if (avail <= 1) {
                mPos = pos - 1;
                growBuffer(1 - avail + 1, avail);
                rawStartPos = mPos;
                pos = mPos + 1;
            }
            field = buf[pos++] & 0xffL;
            break;
        case 25:
            if (avail <= 2) {
                mPos = pos - 1;
                growBuffer(2 - avail + 1, avail);
                rawStartPos = mPos;
                pos = mPos + 1;
            }
            field = ((buf[pos++] & 0xffL) << 8)
                   | (buf[pos++] & 0xffL);
            break;
        case 26:
            if (avail <= 4) {
                mPos = pos - 1;
                growBuffer(4 - avail + 1, avail);
                rawStartPos = mPos;
                pos = mPos + 1;
            }

            field = ((buf[pos++] & 0xffL) << 24)
                   | ((buf[pos++] & 0xffL) << 16)
                   | ((buf[pos++] & 0xffL) << 8)
                   | (buf[pos++] & 0xffL);
            break;
        case 27:
            if (avail <= 8) {
                mPos = pos - 1;
                growBuffer(8 - avail + 1, avail);
                rawStartPos = mPos;
                pos = mPos + 1;
            }
            // An 8-byte argument of 2^63 or more lands in the long as a negative value; the
            // readers treat that as too large for a long.
            field = ((buf[pos++] & 0xffL) << 56)
                   | ((buf[pos++] & 0xffL) << 48)
                   | ((buf[pos++] & 0xffL) << 40)
                   | ((buf[pos++] & 0xffL) << 32)
                   | ((buf[pos++] & 0xffL) << 24)
                   | ((buf[pos++] & 0xffL) << 16)
                   | ((buf[pos++] & 0xffL) << 8)
                   | (buf[pos++] & 0xffL);
            break;
        case 28:
        case 29:
        case 30:
            // reserved
            throw new CborEncodingException("Illegal field size");
        // Used by indefinite-length heads and by the break byte 0xff; there is no argument, so the
        // value is set to 0.
        case 31:
            field = 0; // no size value
            break;
        default:
            // Additional info 0 to 23 is the argument itself.
            field = type & 0x1f;
            break;
        }
        // Copies the initial byte and any argument bytes, from rawStartPos up to pos, in their
        // encoded form.
        if (out != null) {
            out.write(buf, rawStartPos, pos - rawStartPos);
        }
        mPos = pos;
        mFieldType = type;
        mFieldValue = field;
        return type;
    }

    public long getFieldValue() {
        return mFieldValue;
    }

    /**
     * Marks the cached head as used, so the next fieldType parses a new one; payload bytes are not
     * skipped.
     */
    public void consumeField() {
        mFieldType = -1;
    }

    /**
     * Rejects values outside int with an ArithmeticException carrying the value; as in readLong,
     * the item has been consumed by then.
     */
    public int readInt() throws IOException {
        long value = readLong();
        int ivalue = (int) value;
        if (value != ivalue) {
            throw new ArithmeticException(String.valueOf(value));
        }
        return ivalue;
    }

    /**
     * Fast paths read the value straight from the head. Major 1 stores n for the number -1 - n,
     * which is ~n: n 9 gives -10. An argument of 2^63 or more shows up as a negative long in major
     * 0 or a non-negative ~n in major 1, and falls through to readObject, which yields a
     * BigInteger.
     */
    public long readLong() throws IOException {
        int type = fieldType();
        typeSwitch:
        switch (type >> 5) {
        default:
            break;
        case 0:
            long value = mFieldValue;
            if (value >= 0) {
                consumeField();
                return value;
            }
            break;
        case 1:
            value = ~mFieldValue;
            if (value < 0) {
                consumeField();
                return value;
            }
            break; // too big; fallback
        // Floats must hold an exact integer in long range: 3.0 gives 3, while 2.5, NaN or 1e19
        // fail the round-trip test and throw.
        case 7: // IEEE 754 double
            double doubleValue;
            switch (type & 0x1f) {
            case 25:
                doubleValue = Decoder.float16to32((int) mFieldValue);
                break;
            case 26:
                doubleValue = Float.intBitsToFloat((int) mFieldValue);
                break;
            case 27:
                doubleValue = Double.longBitsToDouble(mFieldValue);
                break;
            default:
                break typeSwitch; // other fields are simple types and cannot be converted to numbers
            }
            consumeField();
            long longValue = (long) doubleValue;
            if (longValue != doubleValue) {
                throw new ArithmeticException(String.valueOf(doubleValue));
            }
            return longValue;
        }
        // Any other item is decoded whole, so it is consumed even when the result is rejected.
        // BigInteger and BigDecimal values are narrowed exactly; numbers that do not fit end in an
        // ArithmeticException, and non-numbers such as strings, booleans or null in an
        // IllegalStateException.
        Object obj = readObject();
        try {
            if (obj instanceof BigInteger) {
                return Utils.longValueExact((BigInteger) obj);
            }
            if (obj instanceof BigDecimal) {
                return ((BigDecimal) obj).longValueExact();
            }
        } catch (ArithmeticException e) {
        }
        if (obj instanceof Number) {
            throw new ArithmeticException(obj.toString());
        }
        throw new IllegalStateException("Not a number");
    }

    /**
     * Follows readLong's head decoding, but integers become doubles and may round above 2^53, and
     * floats are returned as they are, including NaN and infinities.
     */
    public double readDouble() throws IOException {
        int type = fieldType();
        typeSwitch:
        switch (type >> 5) {
        default:
            break;
        case 0: // positive integer
            long value = mFieldValue;
            if (value >= 0) {
                consumeField();
                return value;
            }
            break; // too big; fallback
        case 1: // negative integer
            value = ~mFieldValue;
            if (value < 0) {
                consumeField();
                return value;
            }
            break; // too big; fallback
        case 7: // IEEE 754 double
            double doubleValue;
            switch (type & 0x1f) {
            case 25:
                doubleValue = Decoder.float16to32((int) mFieldValue);
                break;
            case 26:
                doubleValue = Float.intBitsToFloat((int) mFieldValue);
                break;
            case 27:
                doubleValue = Double.longBitsToDouble(mFieldValue);
                break;
            default:
                break typeSwitch; // other fields are simple types and cannot be converted to numbers
            }
            consumeField();
            return doubleValue;
        }
        // The fallback converts any Number with doubleValue, so a bignum beyond double range
        // becomes infinity.
        Object obj = readObject();
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        throw new IllegalStateException("Not a number");
    }

    /**
     * Same fast paths as readLong, but integers outside long range and integral floats beyond it
     * are returned rather than rejected.
     */
    public BigInteger readBigInteger() throws IOException {
        int type = fieldType();
        typeSwitch:
        switch (type >> 5) {
        default:
            break;
        case 0: // positive integer
            long value = mFieldValue;
            if (value >= 0) {
                consumeField();
                return BigInteger.valueOf(value);
            }
            break; // too big; fallback
        case 1: // negative integer
            value = ~mFieldValue;
            if (value < 0) {
                consumeField();
                return BigInteger.valueOf(value);
            }
            break; // too big; fallback
        case 7: // IEEE 754 double
            double doubleValue;
            switch (type & 0x1f) {
            case 25:
                doubleValue = Decoder.float16to32((int) mFieldValue);
                break;
            case 26:
                doubleValue = Float.intBitsToFloat((int) mFieldValue);
                break;
            case 27:
                doubleValue = Double.longBitsToDouble(mFieldValue);
                break;
            default:
                break typeSwitch; // other fields are simple types and cannot be converted to numbers
            }
            consumeField();
            // Exact longs are the common case; other floats go through BigDecimal.valueOf, so 1e20
            // becomes 100000000000000000000 while 2.5 raises an ArithmeticException.
            long longValue = (long) doubleValue;
            if (longValue != doubleValue) {
                try {
                    return BigDecimal.valueOf(doubleValue).toBigIntegerExact();
                } catch (ArithmeticException e) {
                    throw new ArithmeticException(String.valueOf(doubleValue));
                }
            }
            return BigInteger.valueOf(longValue);
        }
        // Decimal values are accepted only when they have no fractional part.
        Object obj = readObject();
        try {
            if (obj instanceof BigInteger) {
                return (BigInteger) obj;
            }
            if (obj instanceof BigDecimal) {
                return ((BigDecimal) obj).toBigIntegerExact();
            }
        } catch (ArithmeticException e) {
        }
        if (obj instanceof Number) {
            throw new ArithmeticException(obj.toString());
        }
        throw new IllegalStateException("Not a number");
    }

    /**
     * Floats are converted with BigDecimal.valueOf, which works from the double's shortest decimal
     * string, so 0.1 becomes 0.1 and not its longer binary expansion.
     */
    public BigDecimal readBigDecimal() throws IOException {
        int type = fieldType();
        typeSwitch:
        switch (type >> 5) {
        default:
            break;
        case 0: // positive integer
            long value = mFieldValue;
            if (value >= 0) {
                consumeField();
                return BigDecimal.valueOf(value);
            }
            break; // too big; fallback
        case 1: // negative integer
            value = ~mFieldValue;
            if (value < 0) {
                consumeField();
                return BigDecimal.valueOf(value);
            }
            break; // too big; fallback
        case 7: // IEEE 754 double
            double doubleValue;
            switch (type & 0x1f) {
            case 25:
                doubleValue = Decoder.float16to32((int) mFieldValue);
                break;
            case 26:
                doubleValue = Float.intBitsToFloat((int) mFieldValue);
                break;
            case 27:
                doubleValue = Double.longBitsToDouble(mFieldValue);
                break;
            default:
                break typeSwitch; // other fields are simple types and cannot be converted to numbers
            }
            consumeField();
            return BigDecimal.valueOf(doubleValue);
        }
        // Only BigDecimal and BigInteger results are accepted here; a BigInteger gets scale 0.
        Object obj = readObject();
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof BigInteger) {
            return new BigDecimal((BigInteger) obj, 0);
        }
        throw new IllegalStateException("Not a number");
    }

    /**
     * Returns the payload of a byte or text string as raw bytes, skipping any tags first; text is
     * neither checked nor decoded as UTF-8.
     */
    public byte[] readStringAsBytes() throws IOException {
        for (;;) {
            int type = fieldType();
            switch (type >> 5) {
            case 2:
            case 3:
                break;
            case 6:
                consumeField();
                continue;
            default:
                throw new IllegalStateException("Not a string");
            }
            consumeField();
            return readByteString(type);
        }
    }

    /**
     * Returns the declared payload length and consumes only the head, leaving the payload bytes
     * for the caller to read. An indefinite head carries field value 0, so the result is 0 for it.
     */
    public int readBytesLength() throws IOException {
        for (;;) {
            int type = fieldType();
            switch (type >> 5) {
            case 2:
                break;
            case 6:
                consumeField();
                continue; // skip the tag
            default:
                throw new IllegalStateException("Not a byte string");
            }
            int len = intFieldLength();
            consumeField();
            return len;
        }
    }

    /**
     * Counts UTF-8 bytes, not characters; as with readBytesLength, only the head is consumed.
     */
    public int readStringLength() throws IOException {
        for (;;) {
            int type = fieldType();
            switch (type >> 5) {
            case 3:
                break;
            case 6:
                consumeField();
                continue; // skip the tag
            default:
                throw new IllegalStateException("Not a UTF-8 string");
            }
            int len = intFieldLength();
            consumeField();
            return len;
        }
    }

    /**
     * Returns the element count after skipping tags; the elements themselves remain to be read one
     * by one.
     */
    public int readArrayLength() throws IOException {
        for (;;) {
            int type = fieldType();
            switch (type >> 5) {
            case 4:
                break;
            case 6:
                consumeField();
                continue; // skip the tag
            default:
                throw new IllegalStateException("Not an array");
            }
            int len = intFieldLength();
            consumeField();
            return len;
        }
    }

    /**
     * The count is of key-value pairs, so twice as many items follow.
     */
    public int readMapLength() throws IOException {
        for (;;) {
            int type = fieldType();
            switch (type >> 5) {
            case 5:
                break;
            case 6:
                consumeField();
                continue; // skip the tag
            default:
                throw new IllegalStateException("Not a map");
            }
            int len = intFieldLength();
            consumeField();
            return len;
        }
    }

    /**
     * Decodes the next item into a Java value, consuming its head before reading any payload.
     * Integers become Integer, Long or BigInteger by size; strings become byte[] or String; arrays
     * become lists and maps LinkedHashMaps; known tags become bignums, decimals or date-time
     * values; major 7 gives booleans, null or floats. Unknown tags and tags above int range are
     * dropped by looping to read the tagged item.
     */
    public Object readObject() throws IOException {
        for (;;) {
            int type = fieldType();
            consumeField();
            switch (type >> 5) {
            case 0: // 0 -> Unsigned integer
                long value = mFieldValue;
                // Values below 2^31 become Integer and the rest up to 2^63 - 1 become Long. For
                // larger values a zero sign byte goes before the 8 big-endian bytes so BigInteger
                // reads them as positive: 2^63 gives 9223372036854775808.
                if ((value & 0xffffffff80000000L) == 0) {
                    return (int) value;
                }
                if (value >= 0) {
                    return value;
                }
                BigInteger newValue;
                // The number is somewhere in 0x8000_0000_0000_0000..0xFFFF_FFFF_FFFF_FFFF
                // Use an array of 9 bytes: b[0] = 0, b[1..8] -- the actual value
                byte[] temp = new byte[9];
                Utils.encodeLongBE(temp, 1, value);
                newValue = new BigInteger(temp);
                return newValue;
            case 1: // 1 -> Negative integer
                value = ~mFieldValue;
                // The top 33 bits all set means ~n lies in int range. When n is 2^63 or more, ~n
                // is not negative; a leading 0xff byte makes the 9-byte two's-complement value
                // -2^64 + ~n, which for n = 2^63 is -2^63 - 1, the correct -1 - n.
                if ((value & 0xffffffff80000000L) == 0xffffffff80000000L) {
                    return (int) value;
                }
                if (value < 0) {
                    return value;
                }
                // Negative number that does not fit into a long
                temp = new byte[9];
                temp[0] = -1;
                Utils.encodeLongBE(temp, 1, value);
                newValue = new BigInteger(temp);
                return newValue;
            case 2: // 2 -> Byte string
                return readByteString(type);
            case 3: // 3 -> Text string
                // Indefinite text is gathered chunk by chunk through streamChunk: setting depth 1
                // with a zero size makes it fetch the first non-empty chunk, skipping tags and
                // empty chunks.
                if ((type & 0x1f) == 31) {
                    // stream mode
                    mStreamDepth = 1; // enter streaming mode
                    mStreamChunk = 0x80000000; // text string
                    int chunk = streamChunk();
                    if (chunk <= 0) {
                        mStreamDepth = -1; // we know the stream is empty
                        return "";
                    }
                    checkArrayLimit(chunk);
                    // Each UTF-8 byte decodes to at most one char, so the byte count bounds the
                    // chars needed; dst is grown before decoding whenever that bound reaches its
                    // length.
                    byte[] buf = new byte[chunk];
                    char[] dst = new char[chunk];
                    // keep counts the leading bytes of a character cut off by a short read; they
                    // stay at the start of buf and are decoded with the bytes that follow them.
                    for (int dstOffset = 0, len = chunk, keep = 0;;) {
                        int amt = rawRead(buf, keep, len);
                        if (amt <= 0) {
                            throw new EndOfStreamException(this);
                        }
                        mStreamChunk = (mStreamChunk & 0x80000000) | (chunk - amt);
                        int end = keep + amt;
                        int requireLen = dstOffset + end;
                        if (requireLen >= dst.length) {
                            int newDstLen = Math.max(requireLen, dst.length << 1);
                            char[] newDst = new char[newDstLen];
                            System.arraycopy(dst, 0, newDst, 0, dstOffset);
                            dst = newDst;
                        }
                        // Split characters are kept only while the current chunk still has bytes;
                        // at a chunk's end the bytes are taken as a whole-character boundary, as
                        // CBOR requires each text chunk to hold complete UTF-8 characters.
                        keep = chunk > amt ? partialUtf8Length(buf, end) : 0;
                        dstOffset = Decoder.decodeUtf8(buf, 0, end - keep, dst, dstOffset);
                        System.arraycopy(buf, end - keep, buf, 0, keep);
                        chunk = streamChunk();
                        if (chunk <= 0) {
                            mStreamDepth = -1; // leave streaming mode
                            return new String(dst, 0, dstOffset);
                        }
                        // The next read size is the rest of the chunk, limited by the room after
                        // the kept bytes. buf grows to twice keep plus len but no further than
                        // 8192: with a 10-byte buf, keep 0 and a 100-byte chunk it becomes 200;
                        // otherwise the chunk is read in buffer-sized pieces.
                        len = chunk;
                        if (len > buf.length - keep) {
                            int newBufLen = Math.min(8192, (keep + len) << 1);
                            if (newBufLen > buf.length) {
                                buf = Arrays.copyOf(buf, newBufLen);
                                if (len > newBufLen - keep) {
                                    len = newBufLen - keep;
                                }
                            } else {
                                len = buf.length - keep;
                            }
                        }
                    }
                }
                // A definite text that fits in mBuffer is decoded in place after topping up the
                // buffer; a longer one is read into its own array first.
                int len = intFieldLength();
                byte[] buf = mBuffer;
                if (len <= buf.length) {
                    ensureBufferHas(len);
                    String str = Decoder.decodeUtf8(buf, mPos, len);
                    mPos += len;
                    return str;
                }
                return Decoder.decodeUtf8(readByteArray(len));
            case 4: // 4 -> Array
                // Indefinite arrays peek at each next head for the break byte 0xff before reading
                // an element; an empty one yields the immutable emptyList, others an ArrayList.
                if ((type & 0x1f) == 31) {
                    // stream mode
                    type = fieldType();
                    if (type == 0xff) {
                        // break stop code
                        consumeField();
                        return Collections.emptyList();
                    }
                    List<Object> list = new ArrayList<>();
                    for (;;) {
                        list.add(readObject());
                        if (fieldType() == 0xff) {
                            break;
                        }
                    }
                    consumeField();
                    return list;
                }
                // Definite arrays are checked against the input limit before the Object array is
                // allocated and are returned as a fixed-size Arrays.asList view.
                len = intFieldLength();
                checkArrayLimit(len);
                Object[] array = new Object[len];
                for (int i = 0; i < len; i++) {
                    array[i] = readObject();
                }
                return Arrays.asList(array);
            case 5: // 5 -> Map
                // Maps keep the encoded key order, and a repeated key keeps only the value read
                // last. An empty indefinite map yields the immutable emptyMap.
                if ((type & 0x1f) == 31) {
                    // stream mode
                    type = fieldType();
                    if (type == 0xff) {
                        // break stop code
                        consumeField();
                        return Collections.emptyMap();
                    }
                    Map<Object, Object> map = new LinkedHashMap<>();
                    for (;;) {
                        map.put(readObject(), readObject());
                        if (fieldType() == 0xff) {
                            break;
                        }
                    }
                    consumeField();
                    return map;
                }
                // Definite maps are filled pair by pair, reading the key and then the value.
                len = intFieldLength();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < len; i++) {
                    map.put(readObject(), readObject());
                }
                return map;
            case 6: // 6 -> Semantic Tag
                // Tag numbers beyond int range are ignored, and the loop reads the tagged item as
                // a plain value.
                long tag = mFieldValue;
                int itag = (int) tag;
                if (itag != tag)  {
                    // Tag does not fit into an int; skip it
                    continue;
                }
                switch (itag) {
                // Tag 0 holds date-time text: ZonedDateTime.parse is tried first, then
                // LocalDateTime.parse, and the text is returned unchanged when neither accepts it
                // or java.time is absent.
                case 0:
                    Object datetime = readObject();
                    if (datetime instanceof CharSequence) {
                        CharSequence str = (CharSequence) datetime;
                        try {
                            return toZonedDateTime(str);
                        } catch (Exception e) {
                        }
                        try {
                            return toLocalDateTime(str);
                        } catch (Exception e) {
                        }
                    }
                    // Return the string as-is
                    return datetime;
                case 1:
                    // Tag 1 holds epoch seconds. Heads 0xf9 to 0xfb are the half, single and
                    // double float heads: 1.5 becomes an Instant of 1 second plus 500000000
                    // nanoseconds. Where no Instant can be made, the number itself is returned.
                    type = fieldType();
                    if (type >= 0xf9 && type <= 0xfb) {
                        // floating point number
                        double timestamp = readDouble();
                        try {
                            return toInstant(timestamp);
                        } catch (Exception e) {
                        }
                        return timestamp;
                    }
                    type >>= 5;
                    value = mFieldValue;
                    // Integers whose value fits in a long go straight to Instant.ofEpochSecond;
                    // the assignment inside the test turns a major 1 argument into its negative
                    // value.
                    if ((type == 0 && value >= 0) || (type == 1 && (value = ~value) < 0)) {
                        // Short positive or negative integer number
                        consumeField();
                        try {
                            return toInstant(value);
                        } catch (Exception e) {
                        }
                        return value;
                    }
                    // Anything else, such as a bignum or decimal fraction, is decoded in full and
                    // converted only if it is a BigDecimal or BigInteger.
                    Object obj = readObject();
                    try {
                        if (obj instanceof BigDecimal) {
                            return toInstant((BigDecimal) obj);
                        }
                        if (obj instanceof BigInteger) {
                            return toInstant((BigInteger) obj);
                        }
                    } catch (Exception e) {
                    }
                    return obj;
                // Positive bignum: the byte string is the big-endian magnitude, padded by
                // readBytesForBigInteger so BigInteger does not read it as negative.
                case 2: // 2 -> Positive Bignum
                    return new BigInteger(readBytesForBigInteger());

                // Negative bignum n stands for -1 - n, which is ~n; flipping every byte of the
                // padded non-negative array gives that in two's complement. Example: {0x01}
                // becomes {0xfe}, which is -2.
                case 3: // 3 -> Negative Bignum
                    byte[] bytes = readBytesForBigInteger();
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] ^= 0xffffffff; // NNb = -1 - ...
                    }
                    return new BigInteger(bytes);
                // Decimal fraction [exponent, mantissa] means mantissa × 10^exponent, so the scale
                // is the negated exponent: [-2, 27315] gives 273.15. Integer.MIN_VALUE is refused
                // because negating it overflows int.
                case 4: // 4 -> Bigdecimal
                    Object pair = readObject();
                    Object exponent, significand;
                    if (pair instanceof List<?>) {
                        List<?> list = (List<?>) pair;
                        if (list.size() != 2) {
                            throw new CborEncodingException("Malformed decimal");
                        }
                        exponent = list.get(0);
                        significand = list.get(1);
                    } else if (pair instanceof Object[]) {
                        array = (Object[]) pair;
                        if (array.length != 2) {
                            throw new CborEncodingException("Malformed decimal");
                        }
                        exponent = array[0];
                        significand = array[1];
                    } else {
                        throw new CborEncodingException("Malformed decimal");
                    }

                    itag = integerExponent(exponent);
                    if (itag == Integer.MIN_VALUE) {
                        throw new CborEncodingException("Exponent too large");
                    }
                    return new BigDecimal(bigIntegerSignificand(significand), -itag);
                // Bigfloat [exponent, mantissa] means mantissa × 2^exponent: [-1, 3] divides by
                // DECIMAL_TWO raised to 1 and gives 1.5; a positive exponent multiplies instead.
                case 5:
                    pair  = readObject();
                    if (pair instanceof List<?>) {
                        List<?> list = (List<?>) pair;
                        if (list.size() != 2) {
                            throw new CborEncodingException("Malformed decimal");
                        }
                        exponent = list.get(0);
                        significand = list.get(1);
                    } else if (pair instanceof Object[]) {
                        array = (Object[]) pair;
                        if (array.length != 2) {
                            throw new CborEncodingException("Malformed decimal");
                        }
                        exponent = array[0];
                        significand = array[1];
                    } else {
                        throw new CborEncodingException("Malformed decimal");
                    }
                    itag = integerExponent(exponent);
                    BigDecimal big = new BigDecimal(bigIntegerSignificand(significand));
                    if (itag != 0) {
                        // 2^-k divides exactly, as every power of a half is a finite decimal.
                        big = itag > 0 ? big.multiply(Decoder.DECIMAL_TWO.pow(itag))
                                : big.divide(Decoder.DECIMAL_TWO.pow(-itag));
                    }
                    return big;
                }
                // Any other tag number is dropped, and the loop decodes the item it wraps.
                continue; // skip the unknown tag
            default:
                // Major 7 additional info 20, 21 and 22 are false, true and null, and 25 to 27
                // give half, single and double floats. Info 31 is a break byte found outside any
                // indefinite container; end of input also lands here because -1 has all low 5 bits
                // set.
                switch (type & 0x1f) {
                case 20:
                    return Boolean.FALSE;
                case 21:
                    return Boolean.TRUE;
                case 22:
                    return null;
                case 25:
                    return Decoder.float16to32((int) mFieldValue);
                case 26:
                    return Float.intBitsToFloat((int) mFieldValue);
                case 27:
                    return Double.longBitsToDouble(mFieldValue);
                case 31:
                    throw new EndOfStreamException(this);
                }
                throw new CborEncodingException("Unsupported simple type: " +
                        Utils.intToUnsignedString(type));
            }
        }
    }

    /**
     * Returns a byte string's payload; an indefinite byte or text string is built by reading each
     * chunk whole, summing the sizes with a sign check for int overflow, and joining them in
     * order. Text chunks are taken as undecoded bytes through readStringAsBytes.
     */
    private byte[] readByteString(int type) throws IOException {
        if ((type & 0x1f) == 31) {
            // stream mode; the chunks of a text string are read as their UTF-8 bytes
            boolean text = (type >> 5) == 3;
            type = fieldType();
            if (type == 0xff) {
                // break stop code
                consumeField();
                return EMPTY_BYTES;
            }
            List<byte[]> chunks = new ArrayList<>();
            int totalSize = 0;
            do {
                Object obj = text && (fieldType() >> 5) == 3 ? readStringAsBytes() : readObject();
                if (!(obj instanceof byte[])) {
                    throw new CborEncodingException("Expected byte array chunk");
                }
                byte[] chunk = (byte[]) obj;
                totalSize += chunk.length;
                if (totalSize < 0) {
                    throw new CborEncodingException("Byte array length is too long");
                }
                chunks.add(chunk);
            } while (fieldType() != 0xff);
            consumeField();
            byte[] full = new byte[totalSize];
            int offset = 0;
            for (int i = 0; i < chunks.size(); i++){
                byte[] chunk = chunks.get(i);
                System.arraycopy(chunk, 0, full, offset, chunk.length);
                offset += chunk.length;
            }
            return full;
        }
        return readByteArray(intFieldLength());
    }

    /**
     * Reads exactly len bytes, looping because rawRead may return fewer, and throws if input ends
     * first. Zero length returns the shared EMPTY_BYTES.
     */
    private byte[] readByteArray(int len) throws IOException {
        checkArrayLimit(len);
        if (len == 0) {
            return EMPTY_BYTES;
        }
        byte[] bytes = new byte[len];
        int off = 0;
        while (len > 0) {
            int amt = rawRead(bytes, off, len);
            if (amt <= 0) {
                throw new EndOfStreamException(this);
            }
            off += amt;
            len -= amt;
        }
        return bytes;
    }

    /**
     * Guards allocations sized by the input. mLimit is Integer.MAX_VALUE without a limit, passing
     * every length; under a limit the length may not exceed the source budget plus the buffered
     * bytes. Example: budget 100 with 20 bytes buffered allows up to 120.
     */
    private void checkArrayLimit(int len) throws EndOfStreamException {
        if (len <= mLimit) {
            return;
        }
        if (len <= mLimit + mEnd - mPos) {
            return;
        }
        throw new EndOfStreamException(this);
    }

    /**
     * Moves past the next item without building any value. Tags are skipped by looping to their
     * item. Definite strings skip payload with rawSkipFully; indefinite strings, arrays and maps
     * recurse until the break byte, and maps skip two items per entry.
     */
    public void skipObject() throws IOException {
        for (;;) {
            int type = fieldType();
            consumeField();
            switch (type >> 5) {
            case 0:
            case 1:
                return; // numbers are read from the field head only
            case 2:
            case 3:
                if ((type & 0x1f) == 31) {
                    // stream mode
                    while (fieldType() != 0xff) {
                        skipObject();
                    }
                    consumeField();
                } else {
                    long len = longFieldLength();
                    rawSkipFully(len);
                }
                return;
            case 4:
                if ((type & 0x1f) == 31) {
                    // stream mode
                    while (fieldType() != 0xff) {
                        skipObject();
                    }
                    consumeField();
                } else {
                    long len = longFieldLength();
                    for (; --len >= 0;) {
                        skipObject();
                    }
                }
                return;
            case 5:
                if ((type & 0x1f) == 31) {
                    // stream mode
                    while (fieldType() != 0xff) {
                        skipObject();
                        skipObject();
                    }
                    consumeField();
                } else {
                    long len = longFieldLength();
                    for (; --len >= 0;) {
                        skipObject();
                        skipObject();
                    }
                }
                return;
            case 6: // Tag
                continue;
            default:
                // Major 7 carries everything in its head. A stray break byte or end of input,
                // since -1 has low bits 31, throws.
                if ((type & 0x1f) == 31) {
                    throw new EndOfStreamException(this);
                }
                return; // simple and floating point types
            }
        }
    }

    /**
     * Copies the next item to out exactly as encoded, heads included. Heads are written by
     * readRawFieldType only when it parses them, so the recursive call after a peek gets the
     * cached head and does not write it twice. The break byte of an indefinite item is written by
     * the peek that finds it.
     */
    public void readRawObject(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("OutputStream, out, can't be null");
        }
        int type = readRawFieldType(out);
        consumeField();
        switch (type >> 5) {
        case 0:
        case 1:
            break;
        case 2:
        case 3:
            if ((type & 0x1f) == 31) {
                while (readRawFieldType(out) != 0xff) {
                    readRawObject(out);
                }
                consumeField();
            } else {
                // Payload already buffered is written straight from mBuffer; a longer one is first
                // read into a separate array after the limit check.
                int len = intFieldLength();
                checkArrayLimit(len);
                int avail = mEnd - mPos;
                if (len <= avail) {
                    out.write(mBuffer, mPos, len);
                    mPos += len;
                } else {
                    byte[] buf = readByteArray(len);
                    out.write(buf);
                }
            }
            break;
        case 4:
            if ((type & 0x1f) == 31) {
                while (readRawFieldType(out) != 0xff) {
                    readRawObject(out);
                }
                consumeField();
            } else {
                long len = longFieldLength();
                for (; --len >= 0;) {
                    readRawObject(out);
                }
            }
            break;
        case 5:
            if ((type & 0x1f) == 31) {
                while (readRawFieldType(out) != 0xff) {
                    readRawObject(out);
                    readRawObject(out);
                }
                consumeField();
            } else {
                long len = longFieldLength();
                for (; --len >= 0;) {
                    readRawObject(out);
                    readRawObject(out);
                }
            }
            break;
        // A tag head is followed by exactly one item, which is copied after it.
        case 6:
            readRawObject(out);
            break;
        default:
            if ((type & 0x1f) == 31) {
                throw new EndOfStreamException(this);
            }
            break;
        }
    }

    /**
     * Accepts arguments up to 2^31 - 1; any of the top 33 bits set, including unsigned values read
     * as negative, is rejected.
     */
    protected int intFieldLength() throws CborEncodingException {
        long len = mFieldValue;
        if ((len & 0xffffffff80000000L) != 0) {
            throw new CborEncodingException("Length is too long: " +
                    Utils.longToUnsignedString(len));
        }
        return (int) len;
    }

    /**
     * Rejects arguments of 2^63 and above, which appear negative in the long.
     */
    private long longFieldLength() throws CborEncodingException {
        long len = mFieldValue;
        if (len < 0) {
            throw new CborEncodingException("Length is too long: " +
                    Utils.longToUnsignedString(len));
        }
        return len;
    }

    /**
     * Decodes the tag's content item, which must be a byte string. The new array made for padding
     * also keeps the shared EMPTY_BYTES out of the byte flipping done for negative bignums.
     */
    private byte[] readBytesForBigInteger() throws IOException, CborEncodingException {
        Object obj = readObject();
        if (!(obj instanceof byte[])) {
            throw new CborEncodingException("Malformed numeric encoding");
        }
        byte[] bytes = (byte[]) obj;
        // If the first bit is set, prepend a zero byte; an empty string becomes the single byte 0
        if (bytes.length == 0 || bytes[0] < 0) {
            byte[] copy = new byte[1 + bytes.length];
            System.arraycopy(bytes, 0, copy, 1, bytes.length);
            bytes = copy;
        }
        return bytes;
    }

    /**
     * Narrows a decoded exponent to int: an Integer passes as is and a Long must survive narrowing
     * to int unchanged.
     */
    private static int integerExponent(Object exponent) throws CborEncodingException {
        if (exponent instanceof Integer) {
            return ((Integer) exponent).intValue();
        }
        if (exponent instanceof Long) {
            long exp = ((Long) exponent).longValue();
            int intExp = (int) exp;
            if (intExp != exp) {
                throw new CborEncodingException("Exponent too large");
            }
            return intExp;
        }
        if (exponent instanceof BigInteger) {
            BigInteger exp = (BigInteger) exponent;
            int intExp = exp.intValue();
            if (!exp.equals(intExp)) {
                throw new CborEncodingException("Exponent too large");
            }
        }
        throw new CborEncodingException("Malformed exponent");
    }

    /**
     * Accepts the integer forms readObject produces, Integer, Long and BigInteger; anything else,
     * such as a float, is malformed.
     */
    private static BigInteger bigIntegerSignificand(Object significand) throws CborEncodingException {
        if (significand instanceof Integer) {
            return BigInteger.valueOf(((Integer) significand).intValue());
        }
        if (significand instanceof Long) {
            return BigInteger.valueOf(((Long) significand).longValue());
        }
        if (significand instanceof BigInteger) {
            return (BigInteger) significand;
        }
        throw new CborEncodingException("Malformed significand");
    }

    /**
     * Each wrapper invokes its handle and passes any Throwable to Utils.rethrow, throwing its
     * result; readObject catches these and returns the raw value.
     */
    private static Object toZonedDateTime(CharSequence str) {
        try {
            return cToZonedDateTime.invoke(str);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    private static Object toLocalDateTime(CharSequence str) {
        try {
            return cToLocalDateTime.invoke(str);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    /**
     * With java.time present this gives Instant.ofEpochSecond(timestamp).
     */
    private static Object toInstant(long timestamp) {
        try {
            return cToInstantFromLong.invoke(timestamp);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    @SuppressWarnings("unused")
    private static Object toInstant(long seconds, long nanos) {
        try {
            return cToInstantFromSecondsNanos.invoke(seconds, nanos);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    private static Object toInstant(double timestamp) {
        try {
            return cToInstantFromDouble.invoke(timestamp);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    /**
     * BigDecimal.valueOf works from the double's shortest decimal string, so 1.1 stays 1.1 and
     * maps to exactly 100000000 nanoseconds.
     */
    @SuppressWarnings("unused")
    private static Object do_toInstant(double timestamp) {
        return toInstant(BigDecimal.valueOf(timestamp));
    }

    private static Object toInstant(BigInteger timestamp) {
        try {
            return cToInstantFromBigInteger.invoke(timestamp);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    /**
     * A BigInteger seconds count must fit in a long, as decided by Utils.longValueExact.
     */
    @SuppressWarnings("unused")
    private static Object do_toInstant(BigInteger timestamp) {
        return toInstant(Utils.longValueExact(timestamp));
    }

    private static Object toInstant(BigDecimal timestamp) {
        try {
            return cToInstantFromBigDecimal.invoke(timestamp);
        } catch (Throwable e) {
            throw Utils.rethrow(e);
        }
    }

    /**
     * Splits into whole seconds and a nanosecond part. toBigInteger truncates toward zero, so -1.5
     * gives -1 second and -500000000 nanos, which Instant.ofEpochSecond folds into -2 seconds plus
     * 500000000. More than 9 fractional digits make longValueExact throw, and the caller keeps the
     * number.
     */
    @SuppressWarnings("unused")
    private static Object do_toInstant(BigDecimal timestamp) {
        BigInteger tsSeconds = timestamp.toBigInteger();
        long seconds = Utils.longValueExact(tsSeconds);
        BigDecimal tsRem = timestamp.subtract(new BigDecimal(tsSeconds));
        BigDecimal tsNanos = tsRem.movePointRight(9);
        long nanos = tsNanos.longValueExact();
        return toInstant(seconds, nanos);
    }

    @Override
    public void close() throws IOException {
        // Buffered bytes are discarded before the source is closed.
        mEnd = mPos;
        mIn.close();
    }

    /**
     * Returns the next byte or -1 at end of input, refilling the buffer from the start when it is
     * empty.
     */
    private int rawRead() throws IOException {
        int pos = mPos;
        int avail = mEnd - pos;
        byte[] buf = mBuffer;
        if (avail <= 0) {
            avail = mIn.read(buf, 0, buf.length);
            if (avail <= 0) {
                return -1;
            }
            pos = 0;
            mEnd = avail;
        }
        int b = buf[pos++] & 0xff;
        mPos = pos;
        return b;
    }

    /**
     * Returns the count of bytes at the end of b[0..end) that begin a UTF-8 character whose
     * other bytes are not there yet, or 0.
     */
    private static int partialUtf8Length(byte[] b, int end) {
        // Looks back at most 3 bytes, the longest unfinished character. Continuation bytes 0x80 to
        // 0xbf are passed over until a lead byte tells how long the character is. Example: 0xe2
        // 0x82 at the end gives 2, since a 0xe2 lead needs 3 bytes; 0xe2 0x82 0xac gives 0.
        for (int i = end - 1; i >= 0 && i > end - 4; i--) {
            int c = b[i] & 0xff;
            if (c < 0x80) {
                return 0;
            }
            if (c >= 0xc0) {
                int need = c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : 2;
                return end - i < need ? end - i : 0;
            }
        }
        return 0;
    }

    /**
     * Copies up to len buffered bytes and never reads the source while bytes are buffered, so it
     * can return less than len. An empty buffer is refilled first, unless len is at least the
     * buffer size, in which case the source fills b directly.
     */
    private int rawRead(byte[] b, int off, int len) throws IOException {
        int avail = mEnd - mPos;
        byte[] buf = mBuffer;
        if (avail <= 0) {
            if (len >= buf.length) {
                return mIn.read(b, off, len);
            }
            avail = mIn.read(buf, 0, buf.length);
            if (avail <= 0) {
                return -1;
            }
            mPos = 0;
            mEnd = avail;
        }
        len = Math.min(avail, len);
        System.arraycopy(buf, mPos, b, off, len);
        mPos += len;
        return len;
    }

    /**
     * Skips within the buffer when it holds bytes; if n covers them all the buffer is emptied and
     * only its count is returned, leaving the source untouched until the next call.
     */
    public long rawSkip(long n) throws IOException {
        int avail = mEnd - mPos;
        if (avail > 0) {
            if (n >= avail) {
                mPos = 0;
                mEnd = 0;
                return avail;
            }
            mPos += n;
            return n;
        }
        return mIn.skip(n);
    }

    /**
     * A skip returning 0 or less is treated as end of input.
     */
    public void rawSkipFully(long n) throws IOException {
        for (; n > 0;) {
            long amt = rawSkip(n);
            if (amt <= 0) {
                throw new EndOfStreamException(this);
            }
            n -= amt;
        }
    }

    /**
     * Ensures the buffer has "required" number of bytes available between mPos
     * and mEnd, reading more from the source if needed.
     */
    private void ensureBufferHas(int required) throws IOException, EndOfStreamException {
        int avail = mEnd - mPos;
        required -= avail;
        if (required <= 0) {
            return;
        }
        growBuffer(required, avail);
    }

    /**
     * Reads at least "required" more bytes into the buffer after mEnd, first moving the
     * available bytes to the start of the buffer if the tail is too small.
     */
    private void growBuffer(int required, int avail) throws IOException, EndOfStreamException {
        // Callers keep avail plus required within the buffer length: heads need at most 9 bytes
        // and text is decoded in place only when it fits, so the room after compaction is enough.
        byte[] buf = mBuffer;
        int end = mEnd;
        int tail = buf.length - end;
        if (tail < required) {
            // Bytes between mPos and mEnd are moved to start of the buffer
            System.arraycopy(buf, mPos, buf, 0, avail);
            mPos = 0;
            end = avail;
            mEnd = end;
            tail = buf.length - end;
        }

        // mIn.read may return fewer bytes than asked, so reading repeats into the remaining tail
        // until enough have arrived; the bytes read can exceed required.
        for (;;) {
            avail = mIn.read(buf, end, tail);
            if (avail <= 0) {
                throw new EndOfStreamException(this);
            }
            end += avail;
            mEnd = end;
            required -= avail;
            if (required <= 0) {
                return;
            }
            tail -= avail;
        }
    }

    /**
     * Wraps the source so that only a budget of bytes can be drawn from it. The budget is the
     * outer mLimit, not a field of its own, so checkArrayLimit sees it shrink. mBufEndPos holds
     * the real buffer end when the limit cut mEnd short, or -1 when the limit reached past the
     * buffered bytes.
     */
    private class Limiter extends InputStream {
        final InputStream mSource;
        final int mBufEndPos;

        Limiter(InputStream source, int bufEndPos, int limit) {
            if (limit < 0) {
                throw new IllegalArgumentException();
            }
            mSource = source;
            mBufEndPos = bufEndPos;
            mLimit = limit;
        }

        @Override
        public int read() throws IOException {
            // Once the budget is spent, end of input is reported even if the source has more.
            if (mLimit <= 0) {
                return -1;
            }
            int b = mSource.read();
            mLimit--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Reads are capped at the budget; a zero len still returns 0, as InputStream requires.
            int avail = Math.min(len, mLimit);
            if (avail <= 0) {
                return len == 0 ? 0 : -1;
            }
            int amt = mSource.read(b, off, avail);
            if (amt > 0) {
                mLimit -= amt;
            }
            return amt;
        }

        @Override
        public long skip(long n) throws IOException {
            long avail = Math.min(n, mLimit);
            if (avail <= 0) {
                return 0;
            }
            long amt = mSource.skip(avail);
            if (amt > 0) {
                mLimit -= amt;
            }
            return amt;
        }

        @Override
        public int available() throws IOException {
            return Math.min(mLimit, mSource.available());
        }

        @Override
        public void close() throws IOException {
            // Closing also ends the budget, so further reads through the wrapper report end of
            // input.
            mLimit = 0;
            mSource.close();
        }
    }
}
