/*
 * Builds CBOR-encoded output in chains of fixed-size byte segments and keeps a per-thread free
 * list so segments can be reused. A chain is a singly linked list of Segment objects, each filled
 * from index 0 up to mEnd. Every append method writes at the tail and returns the segment that is
 * the tail afterwards, and the caller must pass that segment to the next append. When a write does
 * not fit, chainAlloc takes a segment from the calling thread's free list, or creates one, and
 * links it after the tail. The static chainSize and chainCopy methods measure a chain or flatten
 * it into one array, and recycle, chainRecycle and chainTrim push segments back onto the free list
 * for later alloc calls on the same thread.
 */
package com.amazon.cbor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 *  A thread-local pool of segments that can be chained together, copied or
 *  recycled.
 */
public class SegmentPool {
    /**
     * One shared pool per segment capacity, so every caller asking for the same capacity gets the
     * same instance.
     */
    private final static ConcurrentMap<Integer, SegmentPool> cPools =
            new ConcurrentHashMap<>();

    /**
     * Returns the pool registered for this capacity, creating and registering one on first use.
     */
    public static SegmentPool withCapacity(int capacity) {
        SegmentPool pool = cPools.get(capacity);
        if (pool == null) {
            pool = new SegmentPool(capacity);
            // Two threads can both miss on get and each build a pool; putIfAbsent keeps whichever
            // was stored first, and the loser adopts it so all callers share one instance.
            SegmentPool existing = cPools.putIfAbsent(capacity, pool);
            if (existing != null) {
                pool = existing;
            }
        }
        return pool;
    }

    /**
     * Head of the free list; the list is linked through Segment.mNext. Each thread sees its own
     * head, so a segment recycled on one thread is reused only by alloc calls on that same thread.
     */
    private final ThreadLocal<Segment> mHeadSegment;
    /**
     * Size of the byte array of every segment this pool creates.
     */
    private final int mCapacity;

    public SegmentPool(int capacity) {
        mHeadSegment = new ThreadLocal<Segment>();
        mCapacity = capacity;
    }

    public int segmentCapacity() {
        return mCapacity;
    }

    /**
     * Pops the calling thread's free-list head, or creates a new segment when that list is empty.
     */
    public Segment alloc() {
        Segment segment = mHeadSegment.get();
        if (segment == null) {
            segment = new Segment(mCapacity);
        } else {
            // Advances the head before the popped segment's link is cleared, since mNext is the
            // only pointer to the rest of the free list.
            mHeadSegment.set(segment.mNext);
            segment.mNext = null;
            // The old bytes stay in mBytes, but with mEnd reset to 0 nothing past mEnd is read by
            // the size and copy methods.
            segment.mEnd = 0;
        }
        return segment;
    }

    /**
     * Allocates a segment and links it after tailSegment, returning the new tail.
     */
    public Segment chainAlloc(Segment tailSegment) {
        // Appending after a segment that already has a successor would orphan the rest of the
        // chain, so only a true tail is accepted.
        if (tailSegment.mNext != null) {
            throw new IllegalStateException("Cannot append to non-tail segment.");
        }

        Segment nextSegment = alloc();
        tailSegment.mNext = nextSegment;

        return nextSegment;
    }

    /**
     * Pushes one segment onto the free list; its mNext is overwritten, so any segments linked
     * after it are detached from it and are not recycled.
     */
    public void recycle(Segment segment) {
        if (segment != null) {
            segment.mNext = mHeadSegment.get();
            mHeadSegment.set(segment);
        }
    }

    /**
     * Pushes a whole chain onto the free list by relinking each segment in one pass, with no
     * per-segment set calls.
     */
    public void chainRecycle(Segment segment) {
        if (segment != null) {
            Segment nextSegment = mHeadSegment.get();
            Segment headSegment = segment;
            // Each pass points the current segment at the previous one, reversing the chain onto
            // the old head. For chain A->B->C over free head H, the result is C->B->A->H, and C
            // becomes the new head.
            while (true) {
                Segment tempSegment = headSegment.mNext;
                headSegment.mNext = nextSegment;
                if (tempSegment != null) {
                    nextSegment = headSegment;
                    headSegment = tempSegment;
                } else {
                    break;
                }
            }
            mHeadSegment.set(headSegment);
        }
    }

    /**
     * Keeps the first segment as an empty, unlinked chain and recycles every segment after it.
     */
    public void chainTrim(Segment segment) {
        chainRecycle(segment.mNext);
        segment.mEnd = 0;
        segment.mNext = null;
    }

    /**
     * Total used bytes of the chain from this segment onward; a null segment gives 0.
     */
    public static int chainSize(Segment segment) {
        int totalBytesUsed = 0;
        while (segment != null) {
            totalBytesUsed += segment.mEnd;
            segment = segment.mNext;
        }
        return totalBytesUsed;
    }

    /**
     * Counts bytes from startOffset in start up to endOffset in end, where end must be reachable
     * from start by following mNext.
     */
    public static int chainSize(
            Segment start,
            int startOffset,
            Segment end,
            int endOffset)
    {
        int totalBytesUsed = 0;
        Segment segment = start;
        while (segment != end) {
            // Only the first segment starts at startOffset; every later segment counts from 0,
            // hence the reset below. For segments with mEnd 10 and 6, startOffset 4 and endOffset
            // 3 in the second, the count is 6 + 3 = 9.
            totalBytesUsed += segment.mEnd - startOffset;
            startOffset = 0;
            segment = segment.mNext;
        }
        // When start and end are the same segment the loop never runs and this gives endOffset -
        // startOffset.
        totalBytesUsed += endOffset - startOffset;
        return totalBytesUsed;
    }

    /**
     * Copies everything from offset in the first segment to the end of the chain into dst, which
     * must have room for chainSize(segment) - offset bytes starting at dstOffset.
     */
    public static void chainCopy(
            Segment segment,
            int offset,
            byte[] dst,
            int dstOffset)
    {
        int len = segment.mEnd - offset;
        System.arraycopy(segment.mBytes, offset, dst, dstOffset, len);
        dstOffset += len;

        while ((segment = segment.mNext) != null) {
            len = segment.mEnd;
            System.arraycopy(segment.mBytes, 0, dst, dstOffset, len);
            dstOffset += len;
        }
    }

    /**
     * Copies the same range that the four-argument chainSize counts into dst and returns the
     * number of bytes written.
     */
    public static int chainCopy(
            Segment start,
            int startOffset,
            Segment end,
            int endOffset,
            byte[] dst,
            int dstOffset)
    {
        Segment pos = start;
        int offset = startOffset;
        int currentDstOffset = dstOffset;
        while (pos != end) {
            int len = pos.mEnd - offset;
            System.arraycopy(pos.mBytes, offset, dst, currentDstOffset, len);
            currentDstOffset += len;
            offset = 0;
            pos = pos.mNext;
        }
        // pos is now end, and offset is 0 unless start and end were the same segment, so this
        // copies the final partial segment.
        int len = endOffset - offset;
        System.arraycopy(pos.mBytes, offset, dst, currentDstOffset, len);
        currentDstOffset += len;
        return currentDstOffset - dstOffset;
    }

    /**
     * Returns a new array holding the chain's bytes from offset onward. For segments with mEnd 10
     * and 4 and offset 3, the array has 11 bytes.
     */
    public static byte[] chainCopy(Segment segment, int offset) {
        byte[] array = new byte[chainSize(segment) - offset];
        chainCopy(segment, offset, array, 0);
        return array;
    }

    /**
     * The copy must come first, because chainTrim sets mEnd to 0 and detaches the later segments,
     * which would leave nothing to copy.
     */
    public byte[] chainCopyAndTrim(Segment segment, int offset) {
        byte[] array = chainCopy(segment, offset);
        chainTrim(segment);
        return array;
    }

    /**
     * The whole chain, including the first segment, goes back to the free list, so the caller must
     * not use any of its segments afterwards.
     */
    public byte[] chainCopyAndRecycle(Segment segment, int offset) {
        byte[] array = chainCopy(segment, offset);
        chainRecycle(segment);
        return array;
    }

    /**
     * Appends one byte, moving to a newly linked segment when the tail is full, and returns the
     * tail that now holds the byte.
     */
    public Segment chainAppend(
            Segment segment,
            byte data)
    {
        byte[] dst = segment.mBytes;
        int dstOffset = segment.mEnd;
        int avail = dst.length - dstOffset;
        if (avail <= 0) {
            segment = chainAlloc(segment);
            dst = segment.mBytes;
            dstOffset = 0;
        }
        dst[dstOffset] = data;
        segment.mEnd = dstOffset + 1;
        return segment;
    }

    public Segment chainAppend(
            Segment segment,
            byte[] data)
    {
        return chainAppend(segment, data, 0, data.length);
    }

    /**
     * Appends length bytes of data from offset, spilling across as many new segments as needed.
     * With capacity 8, mEnd 6 and length 5, the loop copies 2 bytes to fill the tail, then links a
     * new segment and copies the other 3, leaving its mEnd at 3.
     */
    public Segment chainAppend(
            Segment segment,
            byte[] data,
            int offset,
            int length)
    {
        // A zero or negative length writes nothing and allocates nothing, even when the tail is
        // full.
        if (length > 0) {
            byte[] dst = segment.mBytes;
            int dstOffset = segment.mEnd;
            int avail = dst.length - dstOffset;
            // A full tail gets a fresh segment up front, so the loop below always starts with at
            // least one free byte.
            if (avail <= 0) {
                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
            while (true) {
                if (avail >= length) {
                    System.arraycopy(data, offset, dst, dstOffset, length);
                    segment.mEnd = dstOffset + length;
                    break;
                }
                // Fill the current segment completely, then carry the rest of the data into a
                // newly chained segment.
                System.arraycopy(data, offset, dst, dstOffset, avail);
                segment.mEnd = dstOffset + avail;

                offset += avail;
                length -= avail;

                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
        }
        return segment;
    }

    /**
     * Appends the buffer's remaining bytes to the chain.
     */
    public Segment chainAppend(
            Segment segment,
            ByteBuffer data)
    {
        // Array-backed buffers are copied straight from their backing array, starting at
        // arrayOffset plus position; the buffer's position is not changed on this path.
        if (data.hasArray()) {
            return chainAppend(
                    segment,
                    data.array(),
                    data.arrayOffset() + data.position(),
                    data.remaining());
        }

        int pos = data.position();
        data.position(0);
        int firstCopy = Math.min(data.remaining(), mCapacity - segment.mEnd);
        data.get(segment.mBytes, segment.mEnd, firstCopy);
        segment.mEnd += firstCopy;
        // Each further chunk goes into a freshly chained segment and is at most one segment's
        // capacity.
        while (data.hasRemaining()) {
            segment = chainAlloc(segment);
            int toCopy;
            if (data.remaining() > mCapacity) {
                toCopy = mCapacity;
            } else {
                toCopy = data.remaining();
            }
            data.get(segment.mBytes, segment.mEnd, toCopy);
            segment.mEnd += toCopy;
        }

        // The caller's position is put back, so the buffer's position is the same on return as on
        // entry.
        data.position(pos);
        return segment;
    }

    /**
     * Same spilling loop as chainAppend, but each byte is written bitwise-inverted;
     * chainAppendCborInteger uses it to turn two's-complement bytes of a negative bignum into the
     * -1 - n magnitude.
     */
    public Segment chainAppendFlip(
            Segment segment,
            byte[] data,
            int offset,
            int length)
    {
        if (length > 0) {
            byte[] dst = segment.mBytes;
            int dstOffset = segment.mEnd;
            int avail = dst.length - dstOffset;
            if (avail <= 0) {
                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
            while (true) {
                if (avail >= length) {
                    flipcopy(data, offset, dst, dstOffset, length);
                    segment.mEnd = dstOffset + length;
                    break;
                }
                flipcopy(data, offset, dst, dstOffset, avail);
                segment.mEnd = dstOffset + avail;

                offset += avail;
                length -= avail;

                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
        }
        return segment;
    }

    private static void flipcopy(
            byte[] src,
            int srcOffset,
            byte[] dst,
            int dstOffset,
            int len)
    {
        for (int i = 0; i < len; ++i) {
            // ~b equals -1 - b, so for example 0xFE is stored as 0x01.
            dst[dstOffset + i] = (byte)~src[srcOffset + i];
        }
    }

    /**
     * Same spilling loop as chainAppend, but each byte is rewritten by txcopy as (b + add) ^ xor.
     */
    public Segment chainAppendTransform(
            Segment segment,
            byte[] data,
            int offset,
            int length,
            int add,
            int xor)
    {
        if (length > 0) {
            byte[] dst = segment.mBytes;
            int dstOffset = segment.mEnd;
            int avail = dst.length - dstOffset;
            if (avail <= 0) {
                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
            while (true) {
                if (avail >= length) {
                    txcopy(data, offset, dst, dstOffset, length, add, xor);
                    segment.mEnd = dstOffset + length;
                    break;
                }
                txcopy(data, offset, dst, dstOffset, avail, add, xor);
                segment.mEnd = dstOffset + avail;

                offset += avail;
                length -= avail;

                segment = chainAlloc(segment);
                dst = segment.mBytes;
                dstOffset = 0;
                avail = dst.length;
            }
        }
        return segment;
    }

    private static void txcopy(
            byte[] src,
            int srcOffset,
            byte[] dst,
            int dstOffset,
            int len,
            int add,
            int xor)
    {
        for (int i = 0; i < len; ++i) {
            // The source byte is sign-extended to int before add and xor are applied, and the cast
            // keeps the low 8 bits. With b 0x10, add 1 and xor 0xFF the stored byte is 0xEE.
            dst[dstOffset + i] = (byte)((src[srcOffset + i] + add) ^ xor);
        }
    }

    /**
     * Writes only the raw UTF-8 bytes, with no CBOR header; chainAppendCborString adds the length
     * prefix.
     */
    public Segment chainAppendUtf8(
            Segment segment,
            String str)
    {
        return chainAppend(segment, Encoder.encodeUtf8(str));
    }

    /**
     * Makes sure the next length bytes can be written in one segment by linking a new one when the
     * tail lacks room. Bytes left free in the old tail stay past its mEnd, so they never appear in
     * sizes or copies. The length must not exceed the segment capacity.
     */
    public Segment chainRequire(Segment segment, int length) {
        if (segment.mBytes.length - segment.mEnd < length) {
            segment = chainAlloc(segment);
        }
        return segment;
    }

    /**
     * Writes a CBOR head: type is the major type already shifted into the top three bits (0x00,
     * 0x20, 0x40 and so on), and value is the argument. Values below 24 go into the head byte
     * itself; larger ones use additional info 24, 25, 26 or 27, followed by 1, 2, 4 or 8
     * big-endian bytes.
     */
    public Segment chainAppendCborTypePrefix(
            Segment segment,
            int type,
            long value)
    {
        if (value < 24) {
            segment = chainAppend(segment, (byte)(type + value));
        } else {
            byte[] bytes;
            int end;

            if (value < 256) {
                segment = chainRequire(segment, 2);
                bytes = segment.mBytes;
                end = segment.mEnd;
                bytes[end++] = (byte)(type + 24);
            } else {
                if (value < 65536) {
                    segment = chainRequire(segment, 3);
                    bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = (byte)(type + 25);
                } else {
                    if (value < 4294967296L) {
                        segment = chainRequire(segment, 5);
                        bytes = segment.mBytes;
                        end = segment.mEnd;
                        bytes[end++] = (byte)(type + 26);
                    } else {
                        segment = chainRequire(segment, 9);
                        bytes = segment.mBytes;
                        end = segment.mEnd;
                        bytes[end++] = (byte)(type + 27);
                        bytes[end++] = (byte)(value >> 56);
                        bytes[end++] = (byte)(value >> 48);
                        bytes[end++] = (byte)(value >> 40);
                        bytes[end++] = (byte)(value >> 32);
                    }
                    bytes[end++] = (byte)(value >> 24);
                    bytes[end++] = (byte)(value >> 16);
                }
                bytes[end++] = (byte)(value >> 8);
            }
            bytes[end++] = (byte)value;

            segment.mEnd = end;
        }
        return segment;
    }

    /**
     * The next four prefix methods write the definite-length head for the byte string (0x40), text
     * string (0x60), array (0x80) and map (0xa0) major types, and each stream variant writes that
     * major type's indefinite-length start byte, which must later be closed with
     * chainAppendCborStreamBreak.
     */
    public Segment chainAppendCborBytesPrefix(Segment segment, int length) {
        return chainAppendCborTypePrefix(segment, 0x40, length);
    }

    public Segment chainAppendCborBytesStreamPrefix(Segment segment) {
        return chainAppend(segment, (byte)0x5f);
    }

    public Segment chainAppendCborStringPrefix(Segment segment, int length) {
        return chainAppendCborTypePrefix(segment, 0x60, length);
    }

    public Segment chainAppendCborStringStreamPrefix(Segment segment) {
        return chainAppend(segment, (byte)0x7f);
    }

    public Segment chainAppendCborArrayPrefix(Segment segment, int length) {
        return chainAppendCborTypePrefix(segment, 0x80, length);
    }

    public Segment chainAppendCborArrayStreamPrefix(Segment segment) {
        return chainAppend(segment, (byte)0x9f);
    }

    public Segment chainAppendCborMapPrefix(Segment segment, int size) {
        return chainAppendCborTypePrefix(segment, 0xa0, size);
    }

    public Segment chainAppendCborMapStreamPrefix(Segment segment) {
        return chainAppend(segment, (byte)0xbf);
    }

    public Segment chainAppendCborBytes(
            Segment segment,
            byte[] data)
    {
        return chainAppendCborBytes(segment, data, 0, data.length);
    }

    /**
     * A byte-string head carrying the length, then the raw bytes, which may span several segments.
     */
    public Segment chainAppendCborBytes(
            Segment segment,
            byte[] data,
            int offset,
            int length)
    {
        segment = chainAppendCborTypePrefix(segment, 0x40, length);
        return chainAppend(segment, data, offset, length);
    }

    public Segment chainAppendCborBinary(
            Segment segment,
            ByteBuffer data)
    {
        // The byte-string length is remaining(), the count of bytes chainAppend copies.
        segment = chainAppendCborBytesPrefix(segment, data.remaining());
        return chainAppend(segment, data);
    }

    /**
     * A null string is written as the CBOR null value 0xf6 rather than as an empty string.
     */
    public Segment chainAppendCborString(
            Segment segment,
            String str)
    {
        if (str == null) {
            return chainAppend(segment, (byte)0xf6);
        }

        byte[] data = Encoder.encodeUtf8(str);
        segment = chainAppendCborTypePrefix(segment, 0x60, data.length);
        return chainAppend(segment, data, 0, data.length);
    }

    /**
     * Values that Encoder.isDecimal accepts are encoded as decimals. Otherwise a string of at most
     * 18 characters, even with a minus sign, always fits in a long, and longer strings go through
     * BigInteger so that 19-digit and larger values parse.
     */
    public Segment chainAppendCborNumberString(
            Segment segment,
            String number)
    {
        if (Encoder.isDecimal(number)) {
            return chainAppendCborDecimal(
                    segment, new BigDecimal(number));
        } else if (number.length() > 18) {
            return chainAppendCborInteger(
                    segment, new BigInteger(number));
        } else {
            return chainAppendCborInteger(
                    segment, Long.parseLong(number));
        }

    }

    /**
     * The next four methods always use the fixed-width unsigned-integer form (one, two, four or
     * eight bytes after the head 0x18 to 0x1b) whatever the value, unlike chainAppendCborInteger,
     * which picks the shortest form.
     */
    public Segment chainAppendCborPosInt8(Segment segment, int value) {
        segment = chainRequire(segment, 2);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end] = 0x18;
        ++end;
        bytes[end] = (byte)value;
        segment.mEnd = end + 1;
        return segment;
    }

    public Segment chainAppendCborPosInt16(Segment segment, int value) {
        segment = chainRequire(segment, 3);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end] = 0x19;
        ++end;
        Utils.encodeShortBE(bytes, end, value);
        segment.mEnd = end + 2;
        return segment;
    }

    public Segment chainAppendCborPosInt32(Segment segment, int value) {
        segment = chainRequire(segment, 5);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end] = 0x1a;
        ++end;
        Utils.encodeIntBE(bytes, end, value);
        segment.mEnd = end + 4;
        return segment;
    }

    public Segment chainAppendCborPosInt64(Segment segment, long value) {
        segment = chainRequire(segment, 9);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end] = 0x1b;
        ++end;
        Utils.encodeLongBE(bytes, end, value);
        segment.mEnd = end + 8;
        return segment;
    }

    public Segment chainAppendCborInteger(
            Segment segment,
            long value)
    {
        // signum is 0 for non-negative and -1 for negative values. For a negative value the major
        // type becomes 0x20 and value ^ -1 gives -1 - value, so -10 is written as the single byte
        // 0x29.
        long signum = value >> 63;
        return chainAppendCborTypePrefix(
                segment, 0x0 | ((int)signum & 0x20), value ^ signum);
    }

    /**
     * Encodes a BigInteger in the shortest fixed-width integer form when the value fits in 64
     * bits, and as a bignum tag otherwise; null is written as 0xf6.
     */
    public Segment chainAppendCborInteger(
            Segment segment,
            BigInteger value)
    {
        if (value == null) {
            return chainAppend(segment, (byte)0xf6);
        }

        int bits = value.bitLength();
        // signum() gives -1, 0 or 1, and the shift maps these to -1, 0 and 0, giving the same
        // all-ones mask for negatives as in the long overload.
        int signum = value.signum() >> 1;
        // bitLength leaves out the sign bit, so a negative value with bitLength 8 such as -256
        // becomes 255 after the xor and still fits in one byte.
        if (bits <= 8) {
            int val = value.intValue() ^ signum;
            if (val < 24) {
                segment = chainAppend(segment, (byte)(val | (signum & 0x20)));
            } else {
                segment = chainRequire(segment, 2);
                byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = (byte)(0x18 | (signum & 0x20));
                bytes[end++] = (byte)val;
                segment.mEnd = end;
            }
        } else if (bits <= 16) {
            segment = chainRequire(segment, 3);
            byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)(0x19 | (signum & 0x20));
            Utils.encodeShortBE(bytes, end, value.intValue() ^ signum);
            segment.mEnd = end + 2;
        } else if (bits <= 32) {
            segment = chainRequire(segment, 5);
            byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)(0x1a | (signum & 0x20));
            Utils.encodeIntBE(bytes, end, value.intValue() ^ signum);
            segment.mEnd = end + 4;
        } else if (bits <= 64) {
            segment = chainRequire(segment, 9);
            byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)(0x1b | (signum & 0x20));
            Utils.encodeLongBE(bytes, end, value.longValue() ^ signum);
            segment.mEnd = end + 8;
        } else {
            // Above 64 bits the value is written as tag 0xc2 (positive) or 0xc3 (negative, since
            // signum & 1 is 1 only for -1), then a byte-string head sized to the two's-complement
            // byte count.
            byte[] valueBytes = value.toByteArray();
            int valueLen = valueBytes.length;
            byte header = (byte)(0xc2 + (signum & 1));
            if (valueLen < 24) {
                segment = chainRequire(segment, 2);
                byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = header;
                bytes[end++] = (byte)(0x40 + valueLen);
                segment.mEnd = end;
            } else if (valueLen < 256) {
                segment = chainRequire(segment, 3);
                byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = header;
                bytes[end++] = 0x58;
                bytes[end++] = (byte)valueLen;
                segment.mEnd = end;
            } else if (valueLen < 65536) {
                segment = chainRequire(segment, 4);
                byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = header;
                bytes[end++] = 0x59;
                Utils.encodeShortBE(bytes, end, valueLen);
                segment.mEnd = end + 2;
            } else {
                segment = chainRequire(segment, 6);
                byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = header;
                bytes[end++] = 0x5a;
                Utils.encodeIntBE(bytes, end, valueLen);
                segment.mEnd = end + 4;
            }
            // Negative values are bit-inverted while copying so that the string holds -1 - n,
            // matching the xor used in the smaller forms.
            if (signum >= 0) {
                segment = chainAppend(segment, valueBytes, 0, valueLen);
            } else {
                segment = chainAppendFlip(segment, valueBytes, 0, valueLen);
            }
        }
        return segment;
    }

    /**
     * Non-zero scales become a decimal fraction: tag 0xc4, a two-element array head 0x82, the
     * exponent -scale, then the unscaled integer. For 1.25 (scale 2, unscaled 125) the bytes are
     * c4 82 21 18 7d.
     */
    public Segment chainAppendCborDecimal(
            Segment segment,
            BigDecimal value)
    {
        if (value == null) {
            return chainAppend(segment, (byte)0xf6);
        }

        int scale = value.scale();
        BigInteger bi = value.unscaledValue();
        // With scale 0 the unscaled value is the number itself, so it is written as a plain
        // integer with no tag.
        if (scale == 0) {
            return chainAppendCborInteger(segment, bi);
        } else {
            segment = chainRequire(segment, 2);
            byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)0xc4;
            bytes[end++] = (byte)0x82;
            segment.mEnd = end;
            // The int argument widens to long, so this uses the long overload and writes the
            // exponent in its shortest form.
            segment = chainAppendCborInteger(segment, -scale);
            return chainAppendCborInteger(segment, bi);
        }
    }

    /**
     * Half-precision float with head 0xf9; the 16-bit pattern comes from Encoder.float32to16.
     */
    public Segment chainAppendCborFloat16(Segment segment, float value) {
        segment = chainRequire(segment, 3);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)0xf9;
        Utils.encodeShortBE(bytes, end, Encoder.float32to16(value));
        segment.mEnd = end + 2;
        return segment;
    }

    public Segment chainAppendCborFloat(Segment segment, float value) {
        segment = chainRequire(segment, 5);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)0xfa;
        // floatToRawIntBits keeps NaN payload bits unchanged instead of collapsing them to the
        // canonical NaN.
        Utils.encodeIntBE(bytes, end, Float.floatToRawIntBits(value));
        segment.mEnd = end + 4;
        return segment;
    }

    public Segment chainAppendCborDouble(Segment segment, double value) {
        segment = chainRequire(segment, 9);
        byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)0xfb;
        Utils.encodeLongBE(bytes, end, Double.doubleToRawLongBits(value));
        segment.mEnd = end + 8;
        return segment;
    }

    /**
     * Simple values 0 to 23 fit in the head byte 0xe0 + value; any other byte, including negative
     * ones such as (byte)200, uses 0xf8 followed by the value byte.
     */
    public Segment chainAppendCborSimple(Segment segment, byte value) {
        if (value >= 0 && value < 24) {
            segment = chainAppend(segment, (byte)(0xe0 + value));
        } else {
            segment = chainRequire(segment, 2);
            byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)0xf8;
            bytes[end++] = value;
            segment.mEnd = end;
        }
        return segment;
    }

    /**
     * Ends an indefinite-length item opened by one of the stream prefix methods.
     */
    public Segment chainAppendCborStreamBreak(Segment segment) {
        return chainAppend(segment, (byte)0xff);
    }

    /**
     * One link of a chain or of the pool's free list, reusing mNext for both.
     */
    public static final class Segment {
        /**
         * Fixed at the capacity given at creation; the append methods use its length as the
         * capacity.
         */
        public final byte[] mBytes;
        /**
         * Count of valid bytes, always written from index 0; the size and copy methods ignore
         * anything beyond it.
         */
        public int mEnd;
        /**
         * Next segment in the chain, or in the free list while recycled; null at a tail.
         */
        public Segment mNext;

        Segment(int capacity) {
            mBytes = new byte[capacity];
        }
    }
}
