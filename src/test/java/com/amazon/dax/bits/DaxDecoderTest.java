/*
 * Tests DaxDecoder's static comparison, containment and type-check helpers on CBOR built from
 * diagnostic notation. Numbers are compared by value across integer, bignum, decimal-fraction and
 * float forms. Values of different kinds return the caller's failure code instead of an ordering.
 * The second test builds number and string sets with SegmentPool and searches them.
 */
package com.amazon.dax.bits;

import static com.amazon.dax.bits.DaxDecoder.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.CborDiagnostics;
import com.amazon.cbor.IntRef;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DaxDecoderTest {
    /**
     * Passed in as the result for values that cannot be compared; the asserts expect it back for
     * mismatched kinds.
     */
    private static final int FAIL = 9;

    private static byte[] d(String diag) {
        return CborDiagnostics.fromDiagnosticNotation(diag);
    }

    @Test
    void compareAcrossNumberEncodings() throws IOException {
        byte[] one = d("1");
        // A decimal fraction: 25 × 10^-1 = 2.5.
        byte[] twoHalf = d("4([-1, 25])");
        // A bignum that the assertion further down reads back as 18446744073709551616, just above
        // the range of a long.
        byte[] big = d("2(h'010000000000000000')");
        assertTrue(compareCbor(one, 0, twoHalf, 0, FAIL) < 0);
        assertTrue(compareCbor(big, 0, twoHalf, 0, FAIL) > 0);
        // 2^64 - 1 against 184467440737095516145 × 10^-1 = 18446744073709551614.5; the gap of one
        // half must still order the integer higher.
        assertTrue(compareCbor(d("18446744073709551615"), 0, d("4([-1, 184467440737095516145])"), 0, FAIL) > 0);
        // -18446744073709551617 is beyond a long, yet it still orders below -3.
        assertTrue(compareCbor(d("-18446744073709551617"), 0, d("-3"), 0, FAIL) < 0);
        // 15 × 10^-1 equals the float 1.5, so two encodings of one value compare as 0.
        assertEquals(0, compareCbor(d("4([-1, 15])"), 0, d("1.5"), 0, FAIL));
        // Strings order byte by byte and not by length, so "ab" is below "b".
        assertTrue(compareCbor(d("\"ab\""), 0, d("\"b\""), 0, FAIL) < 0);
        assertEquals(FAIL, compareCbor(one, 0, d("\"1\""), 0, FAIL));
        // sets and maps are only equal or not: members in any order, numbers by value
        assertEquals(0, compareCbor(d("3322([1, 4([-1, 25])])"), 0, d("3322([4([-2, 250]), 1.0])"), 0, FAIL));
        assertEquals(0, compareCbor(d("{\"a\": [1], \"b\": 2}"), 0, d("{\"b\": 2, \"a\": [1]}"), 0, FAIL));
        // Maps whose values differ get no ordering, so the failure code comes back.
        assertEquals(FAIL, compareCbor(d("{\"a\": 1}"), 0, d("{\"a\": 2}"), 0, FAIL));
        // Arrays keep their order, so [1, 2] and [2, 1] differ and also give the failure code.
        assertEquals(FAIL, compareCbor(d("[1, 2]"), 0, d("[2, 1]"), 0, FAIL));

        assertEquals(new BigInteger("18446744073709551616"), decodeAnyCborNumber(big, new IntRef()));
        assertEquals(new BigDecimal("2.5"), decodeAnyCborNumber(twoHalf, new IntRef()));
    }

    @Test
    void containsAndTypeCheck() throws IOException {
        SegmentPool pool = SegmentPool.withCapacity(64);
        byte[] ns = SegmentPool.chainCopy(pool.chainAppendCborNumberSet(pool.alloc(),
                Arrays.asList("1", "2.5", "123456789012345678901234")), 0);
        byte[] ss = SegmentPool.chainCopy(pool.chainAppendCborStringSet(pool.alloc(), Arrays.asList("a", "bc")), 0);
        // 2.50 has a different scale from the stored 2.5 but the same value, so it is found.
        assertEquals(0, containsBigDecimal(ns, 0, new BigDecimal("2.50"), FAIL));
        assertEquals(0, containsLong(ns, 0, 1, FAIL));
        // -1 means a set of the right kind holds no match; FAIL is kept for a needle of the wrong
        // kind.
        assertEquals(-1, containsLong(ns, 0, 3, FAIL));
        assertEquals(0, containsCbor(ns, 0, d("123456789012345678901234"), 0, FAIL));
        assertEquals(FAIL, containsCbor(ns, 0, d("\"1\""), 0, FAIL));
        assertEquals(0, containsCbor(ss, 0, d("\"bc\""), 0, FAIL));
        byte[] needle = "ell".getBytes(UTF_8);
        // 0x60 is the CBOR major type for text strings; a substring of one string counts as a
        // match, as does an array element.
        assertEquals(0, containsString(d("\"hello\""), 0, needle, 0, 3, 0x60, FAIL));
        assertEquals(0, containsString(d("[1, [2], \"ell\"]"), 0, needle, 0, 3, 0x60, FAIL));
        assertEquals(-1, containsString(ss, 0, needle, 0, 3, 0x60, FAIL));
        // With 0x40, the byte-string major type, the string set does not match the needle's kind,
        // so FAIL results.
        assertEquals(FAIL, containsString(ss, 0, needle, 0, 3, 0x40, FAIL));

        assertEquals(0, compareCborType(ss, 0, "SS".getBytes(UTF_8), 0, 2, FAIL));
        assertEquals(0, compareCborType(d("2.5"), 0, "N".getBytes(UTF_8), 0, 1, FAIL));
        // null does not have type N, and the result is then positive.
        assertTrue(compareCborType(d("null"), 0, "N".getBytes(UTF_8), 0, 1, FAIL) > 0);
    }
}
