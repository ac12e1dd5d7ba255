/*
 * Encodes Java values into CBOR bytes and renders CBOR bytes back as JSON-like text. Each static
 * pack method creates a fresh instance over an in-memory stream and hands the value to
 * writeObject. writeObject dispatches on the runtime type to the inherited CborOutputStream
 * writers and recurses into lists, maps, tags and indefinite-length wrappers; the pack method then
 * returns the accumulated bytes. The tag and indefinite factories build marker objects that only
 * writeObject understands. The pretty methods walk encoded bytes recursively, sharing one IntRef
 * offset that each call advances past the item it printed.
 */
package com.amazon.cbor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class Cbor extends CborOutputStream {

    /**
     * Protected, so instances come from the static helpers or subclasses; each instance writes
     * into its own ByteArrayOutputStream, whose contents bytes() reads back.
     */
    protected Cbor() {
        super(new ByteArrayOutputStream());
    }

    /**
     * Marker pairing a CBOR tag number with the item it wraps; writeObject emits the tag header
     * and then encodes data recursively, so data may be any supported value, including another
     * Tag.
     */
    private static class Tag {

        final long value;
        final Object data;

        Tag(long value, Object data) {
            this.value = value;
            this.data = data;
        }
    }

    /**
     * Returns the Tag as Object so it can be placed inside lists, maps or other tags and encoded
     * later by pack; nothing is written here.
     */
    public static Object tag(long value, Object obj) throws IOException {
        return new Tag(value, obj);
    }

    /**
     * Marker for an indefinite-length item: type is the complete initial byte (major type with
     * additional info 31), and parts are encoded one after another, followed by the 0xff break
     * byte.
     */
    private static class Indefinite {

        final int type;
        final Object[] parts;

        Indefinite(int type, Object[] parts) {
            this.type = type;
            this.parts = parts;
        }
    }

    /**
     * 0x7f starts an indefinite text string; each part becomes a definite-length text chunk.
     */
    public static Object indefinite(String... parts) throws IOException {
        return new Indefinite(0x7f, parts);
    }

    /**
     * 0x5f starts an indefinite byte string; each part becomes a definite byte-string chunk.
     */
    public static Object indefinite(byte[]... parts) throws IOException {
        return new Indefinite(0x5f, parts);
    }

    /**
     * Flattens entries into key, value, key, value order so the generic parts loop writes them as
     * pairs under 0xbf; the array is sized to twice the entry count, and an empty map yields just
     * 0xbf followed by 0xff.
     */
    public static Object indefinite(Map<?, ?> parts) throws IOException {
        Object[] kvs = new Object[parts.size()*2];
        int i = 0;
        for (Map.Entry<?, ?> entry : parts.entrySet()) {
            kvs[i++] = entry.getKey();
            kvs[i++] = entry.getValue();
        }
        
        return new Indefinite(0xbf, kvs);
    }

    /**
     * 0x9f starts an indefinite array; the list is turned into an array so elements are encoded in
     * list order.
     */
    public static Object indefinite(List<?> parts) throws IOException {
        return new Indefinite(0x9f, parts.toArray());
    }

    public static Object indefinite(Object... parts) throws IOException {
        return new Indefinite(0x9f, parts);
    }

    /**
     * Bytes are read before close runs in the finally block, and the instance is then discarded,
     * so each call starts from an empty buffer.
     */
    public static byte[] pack(Object obj) throws IOException {
        Cbor c = new Cbor();
        try {
            c.writeObject(obj);
            return c.bytes();
        } finally {
            c.close();
        }
    }

    /**
     * Writes a definite-length array header with the list size, then each element through
     * writeObject.
     */
    public static byte[] packList(List<?> objects) throws IOException {
        Cbor c = new Cbor();
        try {
            c.writeList(objects);
            return c.bytes();
        } finally {
            c.close();
        }
    }

    public static byte[] packList(Object... objects) throws IOException {
        Cbor c = new Cbor();
        try {
            c.writeList(objects);
            return c.bytes();
        } finally {
            c.close();
        }
    }

    public static byte[] packMap(Map<?,?> objects) throws IOException {
        Cbor c = new Cbor();
        try {
            c.writeMap(objects);
            return c.bytes();
        } finally {
            c.close();
        }
    }

    /**
     * Takes alternating keys and values; an odd count fails with IllegalArgumentException before
     * anything is written.
     */
    public static byte[] packMap(Object... objects) throws IOException {
        Cbor c = new Cbor();
        try {
            c.writeMap(objects);
            return c.bytes();
        } finally {
            c.close();
        }
    }

    /**
     * Returns the bytes accumulated by the inherited stream through getBytesForTest.
     */
    private byte[] bytes() throws IOException {
        return getBytesForTest();
    }

    /**
     * Checks runtime classes in the order below, so null becomes CBOR null and a value matching no
     * branch raises IllegalArgumentException; lists, maps, tags and indefinite markers recurse
     * back into this method for their contents.
     */
    private void writeObject(Object obj) throws IOException {
        if (obj == null) {
            writeNull();
        } else if (obj instanceof byte[]) {
            writeBytes((byte[])obj);
        } else if (obj instanceof String) {
            writeString((String)obj);
        } else if (obj instanceof Integer) {
            writeInt((Integer)obj);
        } else if (obj instanceof Long) {
            writeLong((Long)obj);
        } else if (obj instanceof Double) {
            writeDouble((Double)obj);
        } else if (obj instanceof Float) {
            writeFloat((Float)obj);
        } else if (obj instanceof BigDecimal) {
            writeBigDecimal((BigDecimal)obj);
        } else if (obj instanceof BigInteger) {
            writeBigInteger((BigInteger)obj);
        } else if (obj instanceof Boolean) {
            writeBoolean((Boolean)obj);
        } else if (obj instanceof ByteBuffer) {
            writeBinary((ByteBuffer)obj);
        } else if (obj instanceof List) {
            writeList((List<?>)obj);
        } else if (obj instanceof Map) {
            writeMap((Map<?,?>)obj);
        } else if (obj instanceof Tag) {
            Tag t = (Tag)obj;
            writeTag(t.value);
            writeObject(t.data);
        } else if (obj instanceof Indefinite) {
            Indefinite d = (Indefinite)obj;
            // The marker's type is written as a raw initial byte with no length, because the end
            // is signalled by the break byte written after the parts.
            write(d.type);
            for (Object c : d.parts) {
                writeObject(c);
            }
            write(0xff);
        } else {
            throw new IllegalArgumentException("unsupported object: " + obj);
        }
    }

    /**
     * The header count comes from size() and must match the entries iterated; each key and value
     * is encoded by writeObject.
     */
    private void writeMap(Map<?, ?> objects) throws IOException {
        writeMapHeader(objects.size());
        for (Map.Entry<?, ?> entry : objects.entrySet()) {
            writeObject(entry.getKey());
            writeObject(entry.getValue());
        }
    }

    private void writeMap(Object... objects) throws IOException {
        if ((objects.length % 2) != 0) {
            throw new IllegalArgumentException("Must pass an even number of objects");
        }
        // Example: ("a", 1, "b", 2) has length 4, so the header declares 2 pairs and the loop
        // writes a, 1, then b, 2.
        writeMapHeader(objects.length / 2);
        for (int i = 0; i < objects.length; i += 2) {
            writeObject(objects[i]);
            writeObject(objects[i + 1]);
        }
    }

    private void writeList(List<?> objects) throws IOException {
        writeArrayHeader(objects.size());
        for (Object obj : objects) {
            writeObject(obj);
        }
    }

    private void writeList(Object[] objects) throws IOException {
        writeArrayHeader(objects.length);
        for (int i = 0; i < objects.length; i++) {
            writeObject(objects[i]);
        }
    }

    /**
     * Return a JSON like representation of a Cbor encoded byte array. This
     * method assumes that there is a single value encoded in the array. The
     * purpose of this method is to provide an easy to read format of the
     * encoded object.
     *
     * @param src The CBOR encoded data
     * @return String representation of the Cbor encoded data
     */
    public static String pretty(byte[] src) {
        return pretty(src, 0);
    }

    /**
     * Starts reading at srcOffset; the advanced offset is discarded, so only the first item from
     * there is shown.
     */
    public static String pretty(byte[] src, int srcOffset) {
        return pretty(src, new IntRef(srcOffset));
    }

    /**
     * Unlike the int overload, the caller keeps ref and can read the next item from where this one
     * ended, since the walk leaves ref just past the rendered item.
     */
    public static String pretty(byte[] src, IntRef ref) {
        if (src == null) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        pretty(src, ref, sb);
        return sb.toString();
    }

    /**
     * Reads one item at offset.value and appends its text to sb, recursing for nested items; on
     * return offset.value points just past the item, and an offset at or beyond the end appends
     * nothing.
     */
    private static void pretty(byte[] src, IntRef offset, StringBuilder sb) {
        int srcOffset = offset.value;
        if (srcOffset >= src.length) {
            return;
        }
        // The top three bits are the major type and the low five bits the additional info that
        // selects how the argument is read.
        int type = src[srcOffset++] & 0xff;

        long value = 0;
        // big-endian argument: wider sizes fall through to read the lower bytes
        switch (type & 31) {
            // Example: 0x19 0x01 0x00 has additional info 25, enters at case 25 and yields (0x01
            // << 8) | 0x00 = 256; case 27 starts at bit 56 and collects all eight bytes.
            case 27:
                value = ((src[srcOffset++] & 0xffL) << 56)
                        | ((src[srcOffset++] & 0xffL) << 48)
                        | ((src[srcOffset++] & 0xffL) << 40)
                        | ((src[srcOffset++] & 0xffL) << 32);
            case 26:
                value |= ((src[srcOffset++] & 0xffL) << 24)
                        | ((src[srcOffset++] & 0xffL) << 16);
            case 25:
                value |= (src[srcOffset++] & 0xffL) << 8;
            case 24:
                value |= src[srcOffset++] & 0xffL;
                break;
            case 28:
            case 29:
            case 30:
                // Additional info 28 to 30 is reserved in CBOR, so such bytes are rejected.
                throw new IllegalStateException("illegal type: " + type);
            case 31:
                // 31 marks indefinite length, or the break byte in major type 7; the branches
                // below test type & 31 rather than this value.
                value = -1;
                break;
            default:
                // Values 0 to 23 are carried in the initial byte itself, e.g. 0x0a is the integer
                // 10.
                value = type & 31;
        }

        // Stores the position after the header before dispatching, so nested pretty calls start at
        // the payload.
        offset.value = srcOffset;
        switch (type >> 5) {
            case 0: // positive
                // write out as unsigned
                sb.append(Utils.longToUnsignedString(value));
                break;
            case 1: // negative
                // write out as signed
                long v = ~value;
                // CBOR encodes a negative integer as -1 - n, which ~value computes; e.g. 0x38 0x63
                // reads 99 and prints -100.
                sb.append(Long.toString(v));
                break;
            case 2:
                // Bytes print as lowercase hex, two digits per byte, after one 0x prefix; 0x42
                // 0xab 0x01 prints 0xab01.
                sb.append("0x");
                if ((type & 31) == 31) {
                    // Each chunk prints recursively with its own 0x prefix, which delete strips so
                    // the chunks join into one hex run; the loop ends at the 0xff break, which is
                    // then skipped.
                    while (src[offset.value] != (byte) 0xff) {
                        int start = sb.length();
                        pretty(src, offset, sb);
                        sb.delete(start, start + 2);
                    }
                    offset.value += 1;
                } else {
                    // value is the byte count, read from the payload start; the offset is advanced
                    // once after the loop.
                    for (int i = 0; i < value; i++) {
                        sb.append(Character.forDigit(
                                ((src[i + offset.value]) & 0xF0) >>> 4,
                                16
                        )).append(Character.forDigit(
                                (src[i + offset.value]) & 0x0F,
                                16
                        ));
                    }
                    offset.value += value;
                }
                break;
            case 3:
                sb.append('\"');
                if ((type & 31) != 31) {
                    // len is the byte length, not the character count; multi-byte sequences
                    // advance i past their continuation bytes.
                    final int len = (int) value;
                    // decode UTF-8; stop at a truncated multi-byte sequence
                    chars:
                    for (int i = 0; i < len; i++) {
                        byte b = src[i + offset.value];
                        // A backslash or double quote gets a preceding backslash, then is appended
                        // by the code below.
                        switch (b) {
                            case '\\':
                            case '"':
                                sb.append('\\');
                                break;
                        }
                        int code = b;
                        // Negative bytes are read as lead bytes; bits 4 and 5 choose the form: 2
                        // for a three-byte sequence (1110xxxx), 3 for four bytes (11110xxx),
                        // anything else as a two-byte lead.
                        if (code < 0) {
                            switch ((code >> 4) & 3) {
                                case 2: {
                                    // Leaves the whole loop if the two continuation bytes would
                                    // lie beyond len.
                                    if (i + 2 >= len) {
                                        break chars;
                                    }
                                    code = ((code & 15) << 12)
                                            | ((src[++i + offset.value] & 0x3F) << 6)
                                            | (src[++i + offset.value] & 0x3F);
                                }
                                break;
                                case 3: {
                                    if (i + 3 >= len) {
                                        break chars;
                                    }
                                    code = ((code & 0x07) << 18)
                                            | ((src[++i + offset.value] & 0x3F) << 12)
                                            | ((src[++i + offset.value] & 0x3F) << 6)
                                            | (src[++i + offset.value] & 0x3F);
                                    // Four-byte sequences encode code points above 0xFFFF, so
                                    // appendCodePoint writes a surrogate pair; continue skips the
                                    // single-char append.
                                    sb.appendCodePoint(code);
                                    continue;
                                }
                                default:
                                    if (++i >= len) {
                                        break chars;
                                    }
                                    // Example: 0xc3 0xa9 gives (0x03 << 6) | 0x29 = 0xe9, the
                                    // character é.
                                    code = ((code & 0x1F) << 6) | (src[i + offset.value] & 0x3F);
                            }
                        }
                        sb.append((char) code);
                    }
                    // Advanced by the full declared length even when the loop stopped early on a
                    // truncated sequence.
                    offset.value += len;
                } else {
                    while (src[offset.value] != (byte) 0xff) {
                        StringBuilder part = new StringBuilder();
                        pretty(src, offset, part);
                        // Each chunk renders with its own surrounding quotes, which subSequence
                        // drops before appending inside the outer quotes.
                        sb.append(part.subSequence(1, part.length() - 1));
                    }
                    offset.value += 1;
                }
                sb.append('\"');
                break;
            case 4:
                sb.append('[');

                if ((type & 31) == 31) {
                    // Elements are read until the 0xff break, with a comma after every element;
                    // the definite branch places commas only between elements.
                    while (src[offset.value] != (byte) 0xff) {
                        pretty(src, offset, sb);
                        sb.append(',');
                    }
                    offset.value += 1;
                } else {
                    int sz = (int) value;
                    for (int i = 0; i < sz; i++) {
                        pretty(src, offset, sb);
                        if (i < sz - 1) {
                            sb.append(',');
                        }
                    }
                }

                sb.append(']');
                break;
            case 5:
                sb.append('{');
                if ((type & 31) == 31) {
                    while (src[offset.value] != (byte) 0xff) {
                        pretty(src, offset, sb);
                        sb.append(':');
                        pretty(src, offset, sb);
                        sb.append(',');
                    }
                    offset.value += 1;
                } else {
                    // Keys and values alternate with a colon between them and a comma after each
                    // pair; sz counts pairs, so 2 * sz items are read.
                    int sz = (int) value;
                    for (int i = 0; i < sz; i++) {
                        pretty(src, offset, sb);
                        sb.append(':');
                        pretty(src, offset, sb);
                        sb.append(',');
                    }
                }
                sb.append('}');
                break;
            case 6:
                // Prints the tag number, a :: separator, then the tagged item, e.g. 0xc1 followed
                // by a number prints 1:: and the number.
                sb.append(Utils.longToUnsignedString(value)).append("::");
                pretty(src, offset, sb);
                break;
            case 7: {
                // For major type 7 the additional info picks a simple value or a float; for 25 to
                // 27, value already holds the raw bits read above.
                switch (type & 31) {
                    case 20:
                        sb.append("false");
                        break;
                    case 21:
                        sb.append("true");
                        break;
                    case 22:
                        sb.append("null");
                        break;
                    case 31:
                        // The break byte appends nothing.
                        break;
                    case 25:
                        // Half-precision bits are handed to Decoder.float16to32 and its result
                        // appended.
                        sb.append(Decoder.float16to32((int) value));
                        break;
                    case 26:
                        sb.append(Float.intBitsToFloat((int) value));
                        break;
                    case 27:
                        sb.append(Double.longBitsToDouble(value));
                        break;
                    default:
                        // Other simple values, such as 23 and 24, are rejected.
                        throw new IllegalArgumentException("Unknown type: " + type);
                }
            }
            break;
        }
    }
}
