/*
 * Packs values with Cbor and reads them back with CborInputStream, comparing them as Java objects
 * and as text from Cbor.pretty or CborDiagnostics. Hand-written bytes and a stream that yields one
 * byte per read also go through the reader. The last test checks that cut-off input raises
 * EndOfStreamException, and how the debugger notation treats bytes that are not whole CBOR.
 */
package com.amazon.cbor;

import static com.amazon.cbor.CborDiagnostics.fromDiagnosticNotation;
import static com.amazon.cbor.CborDiagnostics.toDebuggerDiagnosticNotation;
import static com.amazon.cbor.CborDiagnostics.toDiagnosticNotation;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CborTest {
    /**
     * Far outside the range of a long, so the encoder has to write a bignum; it is negative, and
     * its negation below covers the positive sign.
     */
    private static final BigInteger BIG = new BigInteger("-123456789012345678901234567890");

    @Test
    void packedValuesReadBack() throws IOException {
        // A LinkedHashMap keeps insertion order, and the pretty string below depends on that
        // order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("l", Arrays.asList(1, -2, "x"));
        m.put("t", Cbor.tag(3324, 7));
        m.put("big", BIG);
        // Packed as a decimal fraction: the pretty form shows tag 4 with exponent -2 and mantissa
        // 125, and 125 × 10^-2 = 1.25.
        m.put("d", new BigDecimal("1.25"));
        m.put("i", Cbor.indefinite(1, Cbor.indefinite("a", "b")));
        byte[] b = Cbor.pack(m);
        // readObject drops unknown tags and joins the chunks of an indefinite string
        Map<Object, Object> expected = new LinkedHashMap<>(m);
        expected.put("t", 7);
        expected.put("i", Arrays.asList(1, "ab"));
        assertEquals(expected, new CborInputStream(b).readObject());
        assertEquals("{\"l\":[1,-2,\"x\"],\"t\":3324::7,\"big\":3::0x018ee90ff6c373e0ee4e3f0ad1,"
                + "\"d\":4::[-2,125],\"i\":[1,\"ab\",],}", Cbor.pretty(b));

        List<Object> list = Arrays.asList(Arrays.asList(), Map.of("k", true), null);
        assertEquals(list, new CborInputStream(Cbor.packList(list)).readObject());
        assertEquals(Map.of("n", BIG.negate()), new CborInputStream(Cbor.packMap("n", BIG.negate())).readObject());

        // half floats: 1.5, the smallest negative subnormal, and one written by the pool
        SegmentPool pool = new SegmentPool(16);
        // The float is written into pool-allocated storage, and chainCopy copies it out from
        // offset 0 into a plain array for the reader.
        byte[] half = SegmentPool.chainCopy(pool.chainAppendCborFloat16(pool.alloc(), -2.5f), 0);
        CborInputStream in = new CborInputStream(new byte[] {(byte) 0xf9, 0x3e, 0, (byte) 0xf9, (byte) 0x80, 1});
        assertEquals(1.5f, in.readObject());
        assertEquals(-0x1p-24f, in.readObject());
        assertEquals(-2.5f, new CborInputStream(half).readObject());

        // a bigfloat with a negative exponent: 5([-1, 3]) is 3 / 2
        assertEquals(new BigDecimal("1.5"), new CborInputStream(fromDiagnosticNotation("5([-1, 3])")).readObject());
        // Two chunks of an indefinite text string; é and € take two and three bytes in UTF-8, so
        // the joined bytes number six.
        byte[] streamed = Cbor.pack(Cbor.indefinite("é€", "a"));
        assertArrayEquals("é€a".getBytes(UTF_8), new CborInputStream(streamed).readStringAsBytes());
        // a source that hands over one byte a read splits the characters of a streamed text
        InputStream oneByteReads = new ByteArrayInputStream(streamed) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        // readObject still has to rebuild the text when a multibyte character arrives over several
        // reads.
        assertEquals("é€a", new CborInputStream(oneByteReads).readObject());
    }

    @Test
    void diagnosticNotationRoundTrip() throws IOException {
        // Covers an indefinite array, a tagged string and a bignum, shown as [_ ...], 1000(...)
        // and plain decimal digits.
        byte[] b = Cbor.packMap("a", Cbor.indefinite(Arrays.asList(1, 2)), "b", Cbor.tag(1000, "z"), "c", BIG);
        String diag = toDiagnosticNotation(b);
        assertEquals("{\"a\": [_ 1, 2], \"b\": 1000(\"z\"), \"c\": " + BIG + "}", diag);
        assertArrayEquals(b, fromDiagnosticNotation(diag));
        // a break byte outside an indefinite-length item is no value, so these bytes show as hex
        assertEquals("h'0aff'", toDiagnosticNotation(Cbor.pack(new byte[] {0x0a, (byte) 0xff})));
        // simple(16) becomes the single byte 0xf0, both on its own and as an element after the
        // two-element array header 0x82.
        assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0xf0, 1}, fromDiagnosticNotation("[simple(16), 1]"));
        assertArrayEquals(new byte[] {(byte) 0xf0}, fromDiagnosticNotation("simple(16)"));
        assertEquals("[NaN, -Infinity]", toDiagnosticNotation(fromDiagnosticNotation("[NaN, -Infinity]")));
    }

    @Test
    void truncatedInput() throws IOException {
        byte[] b = Cbor.packList("abc", 1);
        // Three bytes end inside the string "abc", so the read fails instead of returning part of
        // it.
        assertThrows(EndOfStreamException.class, () -> new CborInputStream(Arrays.copyOf(b, 3)).readObject());
        // 'h' heads an 8-byte text string, so "hello" is cut-off CBOR shown as its text
        assertEquals("hello", toDebuggerDiagnosticNotation("hello".getBytes(UTF_8)));
        // A text header for two bytes followed by only one byte gives NOT_CBOR, neither a value
        // nor text.
        assertEquals(CborDiagnostics.NOT_CBOR, toDebuggerDiagnosticNotation(new byte[] {0x62, (byte) 0xff}));
    }
}
