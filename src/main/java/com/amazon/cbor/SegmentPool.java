/*
 * Builds CBOR-encoded output in chains of fixed-size byte segments, which come from per-thread
 * free lists. A writer holds the tail segment of a chain and passes it to a chainAppend method. It
 * must then keep using the segment that method returns, because a full tail gets a new segment
 * linked after it through chainAlloc. Each pool keeps a separate free list per thread, so alloc
 * and the recycle methods only trade segments with the calling thread's list. Static helpers
 * measure chains and copy them into arrays. Multi-byte CBOR headers first call chainRequire, so
 * each header is written into a single segment.
 */
package com.amazon.cbor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SegmentPool
{
    // Process a single static segment pool for each unique capacity:
    private static final ConcurrentMap<Integer, SegmentPool> cPools = new ConcurrentHashMap<>();

    /**
     * Two threads can both miss the get and each build a pool. putIfAbsent lets only the first one
     * be stored, and the loser switches to it, so every caller for a given capacity ends up with
     * the same instance.
     */
    public static SegmentPool withCapacity(int capacity)
    {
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

    // Thread-local linked list of recycled segments.
    private final ThreadLocal<Segment> mHeadSegment = new ThreadLocal<>();

    /**
     * Length of every segment array this pool creates; the ByteBuffer append relies on this
     * instead of reading mBytes.length.
     */
    private final int mCapacity;

    public SegmentPool(int capacity)
    {
        mCapacity = capacity;
    }

    public int segmentCapacity()
    {
        return mCapacity;
    }

    /**
     * Pops the head of this thread's free list, or creates a new segment when the list is empty. A
     * reused segment has its link and mEnd cleared, but its old bytes stay in the array; mEnd of
     * zero alone marks it empty.
     */
    public Segment alloc()
    {
        Segment segment = mHeadSegment.get();

        if (segment == null) {
            segment = new Segment(mCapacity);
        }
        else {
            mHeadSegment.set(segment.mNext);
            segment.mNext = null;
            segment.mEnd = 0;
        }

        return segment;
    }

    /**
     * Only a tail may be extended, so a chain keeps a single line of links. The new segment is
     * linked after the tail and returned as the new tail.
     */
    public Segment chainAlloc(Segment tailSegment)
    {
        if (tailSegment.mNext != null) {
            throw new IllegalStateException("Cannot append to non-tail segment.");
        }

        Segment nextSegment = alloc();
        tailSegment.mNext = nextSegment;
        return nextSegment;
    }

    /**
     * Pushes one segment onto this thread's free list. Setting mNext to the old head also unlinks
     * whatever followed it in its chain, so only this one segment is kept.
     */
    public void recycle(Segment segment)
    {
        if (segment != null) {
            segment.mNext = mHeadSegment.get();
            mHeadSegment.set(segment);
        }
    }

    /**
     * Pushes a whole chain onto the free list in reverse order by relinking each segment to the
     * one before it. For example, with free list H and chain A->B, the first pass points A at H
     * and the second points B at A, leaving the list B->A->H.
     */
    public void chainRecycle(Segment segment)
    {
        if (segment != null) {
            Segment head = mHeadSegment.get();
            while (true) {
                Segment next = segment.mNext;
                segment.mNext = head;
                if (next == null) {
                    break;
                }
                head = segment;
                segment = next;
            }
            mHeadSegment.set(segment);
        }
    }

    /**
     * Returns every segment after this one to the free list and empties this one, so it becomes a
     * one-segment chain ready for reuse; segment must not be null.
     */
    public void chainTrim(Segment segment)
    {
        chainRecycle(segment.mNext);
        segment.mEnd = 0;
        segment.mNext = null;
    }

    /**
     * Counts the bytes from the start of each segment's array, so gaps left at segment ends by
     * chainRequire are not counted.
     */
    public static int chainSize(Segment segment)
    {
        int totalBytesUsed = 0;

        while (segment != null) {
            totalBytesUsed += segment.mEnd;
            segment = segment.mNext;
        }

        return totalBytesUsed;
    }

    /**
     * Counts bytes from startOffset in start up to endOffset in end. end must be reachable through
     * mNext from start. After the first segment, startOffset becomes zero so later segments count
     * whole. For example, with start.mEnd 10 and startOffset 4, a middle segment with mEnd 8, and
     * endOffset 3, the total is 6 + 8 + 3 = 17; if start == end it is just endOffset -
     * startOffset.
     */
    public static int chainSize(Segment start, int startOffset, Segment end, int endOffset)
    {
        int totalBytesUsed = 0;

        for (; start != end; start = start.mNext) {
            totalBytesUsed += start.mEnd - startOffset;
            startOffset = 0;
        }

        totalBytesUsed += endOffset - startOffset;

        return totalBytesUsed;
    }

    /**
     * dst needs room for chainSize(segment) - offset bytes from dstOffset; only the first segment
     * is read from offset, the rest from zero.
     */
    public static void chainCopy(Segment segment, int offset, byte[] dst, int dstOffset)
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
     * Same walk as the range chainSize, but it copies as it goes. The last copy reads from the end
     * segment up to endOffset. The return value is the number of bytes written, which equals the
     * matching chainSize.
     */
    public static int chainCopy(Segment start, int startOffset, Segment end, int endOffset, byte[] dst, int dstOffset)
    {
        Segment pos = start;
        int offset = startOffset;
        int currentDstOffset = dstOffset;
        int len;

        while (pos != end) {
            len = pos.mEnd - offset;
            System.arraycopy(pos.mBytes, offset, dst, currentDstOffset, len);
            currentDstOffset += len;
            offset = 0;
            pos = pos.mNext;
        }

        len = endOffset - offset;
        System.arraycopy(pos.mBytes, offset, dst, currentDstOffset, len);
        currentDstOffset += len;

        return currentDstOffset - dstOffset;
    }

    /**
     * Sizes the array exactly from chainSize, so the result holds every byte from offset in the
     * first segment to the end of the chain.
     */
    public static byte[] chainCopy(Segment segment, int offset)
    {
        byte[] array = new byte[chainSize(segment) - offset];
        chainCopy(segment, offset, array, 0);
        return array;
    }

    /**
     * @return an array of the copied bytes.  Note, this method does *not* recycle the first segment.
     */
    public byte[] chainCopyAndTrim(Segment segment, int offset)
    {
        byte[] array = chainCopy(segment, offset);
        chainTrim(segment);
        return array;
    }

    /**
     * @return an array of the copied bytes.  Note, this method *does* recycle the whole chain.
     */
    public byte[] chainCopyAndRecycle(Segment segment, int offset)
    {
        // The whole chain, including segment itself, goes back on the free list, so the caller
        // must drop every reference to it afterward.
        byte[] array = chainCopy(segment, offset);
        chainRecycle(segment);
        return array;
    }

    /**
     * Returns the segment that now holds the byte. That is a fresh segment when the given one was
     * full, and callers must write later bytes there.
     */
    public Segment chainAppend(Segment segment, byte data)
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

    public Segment chainAppend(Segment segment, byte[] data)
    {
        return chainAppend(segment, data, 0, data.length);
    }

    /**
     * Fills the rest of the current segment and then spills into new segments. For example, with
     * capacity 8, mEnd 5 and length 10, three bytes finish the current segment and seven go into a
     * new one, which is returned with mEnd 7. A length of zero or below changes nothing.
     */
    public Segment chainAppend(Segment segment, byte[] data, int offset, int length)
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
                    System.arraycopy(data, offset, dst, dstOffset, length);
                    segment.mEnd = dstOffset + length;
                    break;
                }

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
     * An array-backed buffer is copied straight from its backing array, starting at arrayOffset
     * plus position, and its position is not touched.
     */
    public Segment chainAppend(Segment segment, ByteBuffer data)
    {
        if (data.hasArray()) {
            return chainAppend(segment, data.array(), data.arrayOffset() + data.position(), data.remaining());
        }

        // For other buffers the relative get moves the position forward, so it is saved here and
        // restored afterward. Either path leaves the caller's buffer position unchanged.
        int pos = data.position();

        // Each pass fills as much of the current segment as fits and then chains a new one. The
        // returned segment is therefore the new, empty one that follows the last copied chunk.
        while (data.hasRemaining()) {
            int toCopy;
            if (data.remaining() > mCapacity - segment.mEnd) {
                toCopy = mCapacity - segment.mEnd;
            }
            else {
                toCopy = data.remaining();
            }

            data.get(segment.mBytes, segment.mEnd, toCopy);
            segment.mEnd += toCopy;

            segment = chainAlloc(segment);
        }

        data.position(pos);
        return segment;
    }

    /**
     * Same spill logic as chainAppend, but each byte is written as its bitwise complement. For
     * example, 0xFE becomes 0x01.
     */
    public Segment chainAppendFlip(Segment segment, byte[] data, int offset, int length)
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

    private static void flipcopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len)
    {
        for (int i = 0; i < len; i++) {
            dst[dstOffset + i] = (byte)~src[srcOffset + i];
        }
    }

    /**
     * Same spill logic as chainAppend, but each byte goes through txcopy first.
     */
    public Segment chainAppendTransform(Segment segment, byte[] data, int offset, int length, int add, int xor)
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

    /**
     * The source byte is sign-extended before add, and only the low eight bits of the result are
     * kept. For example, with add 1 and xor 0, the byte 0x7F is stored as 0x80.
     */
    private static void txcopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len, int add, int xor)
    {
        for (int i = 0; i < len; i++) {
            dst[dstOffset + i] = (byte)((src[srcOffset + i] + add) ^ xor);
        }
    }

    /**
     * Appends the raw UTF-8 bytes with no CBOR header; chainAppendCborString adds the header.
     */
    public Segment chainAppendUtf8(Segment segment, String str)
    {
        return chainAppend(segment, Encoder.encodeUtf8(str));
    }

    /**
     * The new segment is empty, so it has room for any length up to the pool capacity. The bytes
     * left unused at the end of the old segment stay outside its mEnd.
     */
    public Segment chainRequire(Segment segment, int length)
    {
        if (segment.mBytes.length - segment.mEnd < length) {
            segment = chainAlloc(segment);
        }
        return segment;
    }

    /**
     * type is a major type already shifted into the top three bits. Values below 24 fit in the
     * header byte itself. Larger values use header type+24, +25, +26 or +27, followed by 1, 2, 4
     * or 8 big-endian bytes.
     */
    public Segment chainAppendCborTypePrefix(Segment segment, int type, long value)
    {
        if (value < 24) {
            segment = chainAppend(segment, (byte)(type + value));
        }
        else {
            byte[] bytes;
            int end;

            // The nested branches fall through so that each wider form writes its high bytes and
            // then shares the writes for the lower bytes. For example, 500 (0x1F4) takes the +25
            // header and then writes 0x01 and 0xF4.
            if (value < 0x100) {
                segment = chainRequire(segment, 2);
                bytes = segment.mBytes;
                end = segment.mEnd;
                bytes[end++] = (byte)(type + 24);
            }
            else {
                if (value < 0x10000) {
                    segment = chainRequire(segment, 3);
                    bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = (byte)(type + 25);
                }
                else {
                    if (value < 0x100000000L) {
                        segment = chainRequire(segment, 5);
                        bytes = segment.mBytes;
                        end = segment.mEnd;
                        bytes[end++] = (byte)(type + 26);
                    }
                    else {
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

    public Segment chainAppendCborBoolean(Segment segment, boolean value)
    {
        // Major type 7 with value 20 or 21 yields the one-byte CBOR false (0xF4) or true (0xF5).
        return chainAppendCborTypePrefix(segment, 7 << 5, (value ? 21 : 20) & 0x1F);
    }

    public Segment chainAppendCborBytesPrefix(Segment segment, int length)
    {
        return chainAppendCborTypePrefix(segment, 2 << 5, length);
    }

    public Segment chainAppendCborBytesStreamPrefix(Segment segment)
    {
        // The +31 argument marks an indefinite-length item; chainAppendCborStreamBreak writes the
        // 0xFF that ends it. The other stream prefixes follow the same pattern.
        return chainAppend(segment, (byte)((2 << 5) + 31));
    }

    public Segment chainAppendCborStringPrefix(Segment segment, int length)
    {
        return chainAppendCborTypePrefix(segment, 3 << 5, length);
    }

    public Segment chainAppendCborStringStreamPrefix(Segment segment)
    {
        return chainAppend(segment, (byte)((3 << 5) + 31));
    }

    public Segment chainAppendCborArrayPrefix(Segment segment, int length)
    {
        return chainAppendCborTypePrefix(segment, 4 << 5, length);
    }

    public Segment chainAppendCborArrayStreamPrefix(Segment segment)
    {
        return chainAppend(segment, (byte)((4 << 5) + 31));
    }

    public Segment chainAppendCborMapPrefix(Segment segment, int size)
    {
        return chainAppendCborTypePrefix(segment, 5 << 5, size);
    }

    public Segment chainAppendCborMapStreamPrefix(Segment segment)
    {
        return chainAppend(segment, (byte)((5 << 5) + 31));
    }

    public Segment chainAppendCborNull(Segment segment)
    {
        // 0xF6 is CBOR null; the string, integer and decimal writers also emit it for a null
        // argument.
        return chainAppend(segment, (byte)((7 << 5) + 22));
    }

    public Segment chainAppendCborBytes(Segment segment, byte[] data)
    {
        return chainAppendCborBytes(segment, data, 0, data.length);
    }

    public Segment chainAppendCborBytes(Segment segment, byte[] data, int offset, int length)
    {
        segment = chainAppendCborTypePrefix(segment, 2 << 5, length);
        return chainAppend(segment, data, offset, length);
    }

    public Segment chainAppendCborBinary(Segment segment, ByteBuffer data)
    {
        // The byte-string length is remaining(), the count of bytes chainAppend copies.
        segment = chainAppendCborBytesPrefix(segment, data.remaining());
        return chainAppend(segment, data);
    }

    public Segment chainAppendCborString(Segment segment, String str)
    {
        if (str == null) {
            return chainAppend(segment, (byte)((7 << 5) + 22));
        }
        else {
            byte[] data = Encoder.encodeUtf8(str);
            segment = chainAppendCborTypePrefix(segment, 3 << 5, data.length);
            return chainAppend(segment, data, 0, data.length);
        }
    }

    /**
     * Text with more than 18 characters goes to BigInteger. Any 18-character integer string fits
     * in a long, even with a minus sign, so Long.parseLong is only reached when it cannot
     * overflow.
     */
    public Segment chainAppendCborNumberString(Segment segment, String number)
    {
        if (Encoder.isDecimal(number)) {
            return chainAppendCborDecimal(segment, new BigDecimal(number));
        }
        else if (number.length() > 18) {
            return chainAppendCborInteger(segment, new BigInteger(number));
        }
        else {
            return chainAppendCborInteger(segment, Long.parseLong(number));
        }
    }

    /**
     * The PosInt writers always use the given width with major type 0 and do not check the value.
     * PosInt8 stores only the low byte of value.
     */
    public Segment chainAppendCborPosInt8(Segment segment, int value)
    {
        segment = chainRequire(segment, 2);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = 24;
        bytes[end++] = (byte)value;
        segment.mEnd = end;
        return segment;
    }

    public Segment chainAppendCborPosInt16(Segment segment, int value)
    {
        segment = chainRequire(segment, 3);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = 25;
        Utils.encodeShortBE(bytes, end, value);
        end += 2;
        segment.mEnd = end;
        return segment;
    }

    public Segment chainAppendCborPosInt32(Segment segment, int value)
    {
        segment = chainRequire(segment, 5);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = 26;
        Utils.encodeIntBE(bytes, end, value);
        end += 4;
        segment.mEnd = end;
        return segment;
    }

    public Segment chainAppendCborPosInt64(Segment segment, long value)
    {
        segment = chainRequire(segment, 9);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = 27;
        Utils.encodeLongBE(bytes, end, value);
        end += 8;
        segment.mEnd = end;
        return segment;
    }

    /**
     * signum is 0 for non-negative values and -1 for negative ones. The mask then picks major type
     * 1 (0x20) for negatives, and value ^ signum turns v into -1 - v. For example, -10 becomes
     * argument 9, which is the single byte 0x29.
     */
    public Segment chainAppendCborInteger(Segment segment, long value)
    {
        long signum = value >> 63;
        return chainAppendCborTypePrefix(segment, 0 | (((int)signum) & (4 << 3)), value ^ signum);
    }

    public Segment chainAppendCborInteger(Segment segment, BigInteger value)
    {
        if (value == null) {
            return chainAppend(segment, (byte)((7 << 5) + 22));
        }
        else {
            int bits = value.bitLength();
            // Shifting signum() right by one gives -1 for negative values and 0 otherwise.
            // bitLength already measures a negative v by the bits of -1 - v, so the XOR below
            // always fits in the chosen width. For example, -300 has bitLength 9 and encodes as
            // 0x39 0x01 0x2B.
            int signum = value.signum() >> 1;
            if (bits <= 8) {
                int val = value.intValue() ^ signum;
                if (val < 24) {
                    segment = chainAppend(segment, (byte)(val | ((signum) & (4 << 3))));
                }
                else {
                    segment = chainRequire(segment, 2);
                    final byte[] bytes = segment.mBytes;
                    int end = segment.mEnd;
                    bytes[end++] = (byte)(24 | ((signum) & (4 << 3)));
                    bytes[end++] = (byte)val;
                    segment.mEnd = end;
                }
            }
            else if (bits <= 16) {
                segment = chainRequire(segment, 3);
                final byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = (byte)(25 | ((signum) & (4 << 3)));
                Utils.encodeShortBE(bytes, end, value.intValue() ^ signum);
                end += 2;
                segment.mEnd = end;
            }
            else if (bits <= 32) {
                segment = chainRequire(segment, 5);
                final byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = (byte)(26 | ((signum) & (4 << 3)));
                Utils.encodeIntBE(bytes, end, value.intValue() ^ signum);
                end += 4;
                segment.mEnd = end;
            }
            else if (bits <= 64) {
                segment = chainRequire(segment, 9);
                final byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = (byte)(27 | ((signum) & (4 << 3)));
                Utils.encodeLongBE(bytes, end, value.longValue() ^ signum);
                end += 8;
                segment.mEnd = end;
            }
            else {
                // Values over 64 bits become CBOR bignums. toByteArray is big-endian two's
                // complement. A leading 0x00 or 0xFF that only carries the sign matches signum and
                // is skipped.
                final byte[] valueBytes = value.toByteArray();
                final int valueLen = valueBytes.length;

                byte valueOffset = 0;
                if (signum == valueBytes[0]) {
                    valueOffset = 1;
                }

                // 0xC2 is tag 2 (positive bignum) and 0xC3 is tag 3 (negative bignum); signum & 1
                // picks between them.
                final byte header = (byte)((3 << 6) + 2 + ((signum) & 1));

                int end;
                // The width of the byte-string length is chosen from valueLen, but the length
                // written is valueLen - valueOffset, the number of bytes actually appended.
                if (valueLen < 24) {
                    segment = chainRequire(segment, 2);
                    final byte[] bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = header;
                    bytes[end++] = (byte)((2 << 5) + valueLen - valueOffset);
                }
                else if (valueLen < 0x100) {
                    segment = chainRequire(segment, 3);
                    final byte[] bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = header;
                    bytes[end++] = (byte)((2 << 5) + 24);
                    bytes[end++] = (byte)(valueLen - valueOffset);
                }
                else if (valueLen < 0x10000) {
                    segment = chainRequire(segment, 4);
                    final byte[] bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = header;
                    bytes[end++] = (byte)((2 << 5) + 25);
                    Utils.encodeShortBE(bytes, end, valueLen - valueOffset);
                    end += 2;
                }
                else {
                    segment = chainRequire(segment, 6);
                    final byte[] bytes = segment.mBytes;
                    end = segment.mEnd;
                    bytes[end++] = header;
                    bytes[end++] = (byte)((2 << 5) + 26);
                    Utils.encodeIntBE(bytes, end, valueLen - valueOffset);
                    end += 4;
                }

                segment.mEnd = end;

                if (signum >= 0) {
                    segment = chainAppend(segment, valueBytes, valueOffset, valueLen - valueOffset);
                }
                else {
                    // A negative bignum stores -1 - v. For two's complement bytes that is the
                    // bitwise complement of each byte, so the flip copy writes the magnitude
                    // directly.
                    segment = chainAppendFlip(segment, valueBytes, valueOffset, valueLen - valueOffset);
                }
            }

            return segment;
        }
    }

    /**
     * A non-zero scale is written as tag 4 (0xC4), a two-element array (0x82), exponent -scale and
     * then the unscaled mantissa. For example, 1.23 has scale 2 and mantissa 123, giving C4 82 21
     * 18 7B.
     */
    public Segment chainAppendCborDecimal(Segment segment, BigDecimal value)
    {
        if (value == null) {
            return chainAppend(segment, (byte)((7 << 5) + 22));
        }
        else {
            final int scale = value.scale();
            final BigInteger bi = value.unscaledValue();

            if (scale == 0) {
                return chainAppendCborInteger(segment, bi);
            }
            else {
                segment = chainRequire(segment, 2);
                final byte[] bytes = segment.mBytes;
                int end = segment.mEnd;
                bytes[end++] = (byte)((6 << 5) + 4);
                bytes[end++] = (byte)((4 << 5) + 2);
                segment.mEnd = end;
                segment = chainAppendCborInteger(segment, -scale);
                return chainAppendCborInteger(segment, bi);
            }
        }
    }

    /**
     * Header 0xF9 is followed by the two bytes that Encoder.float32to16 returns for value.
     */
    public Segment chainAppendCborFloat16(Segment segment, float value)
    {
        segment = chainRequire(segment, 3);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)((7 << 5) + 25);
        Utils.encodeShortBE(bytes, end, Encoder.float32to16(value));
        end += 2;
        segment.mEnd = end;
        return segment;
    }

    /**
     * floatToRawIntBits keeps the exact bit pattern, NaN payloads included, after header 0xFA; the
     * double writer does the same with 0xFB.
     */
    public Segment chainAppendCborFloat(Segment segment, float value)
    {
        segment = chainRequire(segment, 5);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)((7 << 5) + 26);
        Utils.encodeIntBE(bytes, end, Float.floatToRawIntBits(value));
        end += 4;
        segment.mEnd = end;
        return segment;
    }

    public Segment chainAppendCborDouble(Segment segment, double value)
    {
        segment = chainRequire(segment, 9);
        final byte[] bytes = segment.mBytes;
        int end = segment.mEnd;
        bytes[end++] = (byte)((7 << 5) + 27);
        Utils.encodeLongBE(bytes, end, Double.doubleToRawLongBits(value));
        end += 8;
        segment.mEnd = end;
        return segment;
    }

    /**
     * Simple values 0 to 23 fit in one byte, 0xE0 + value. Others, including bytes that are
     * negative as Java bytes, get header 0xF8 followed by the value byte.
     */
    public Segment chainAppendCborSimple(Segment segment, byte value)
    {
        if (value >= 0 && value < 24) {
            segment = chainAppend(segment, (byte)((7 << 5) + value));
        }
        else {
            segment = chainRequire(segment, 2);
            final byte[] bytes = segment.mBytes;
            int end = segment.mEnd;
            bytes[end++] = (byte)((7 << 5) + 24);
            bytes[end++] = value;
            segment.mEnd = end;
        }

        return segment;
    }

    public Segment chainAppendCborStreamBreak(Segment segment)
    {
        return chainAppend(segment, (byte)((7 << 5) + 31));
    }

    /**
     * mEnd is both the count of bytes in use and the next write position. mNext links a segment
     * either to the next one in its data chain or to the next one in a free list, never both at
     * once.
     */
    public static final class Segment
    {
        public final byte[] mBytes;
        public int mEnd;
        public Segment mNext;

        Segment(int capacity)
        {
            mBytes = new byte[capacity];
        }
    }
}
