package com.amazon.cbor;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Byte and number helpers shared by the CBOR classes.
 */
public class Utils {
    public static String longToUnsignedString(long v) {
        return Long.toUnsignedString(v);
    }

    public static String intToUnsignedString(int v) {
        return Integer.toUnsignedString(v);
    }

    /**
     * @throws ArithmeticException if v does not fit in a long
     */
    public static long longValueExact(BigInteger v) {
        return v.longValueExact();
    }

    /**
     * Writes 8 bytes, most significant first, at dst[off] to dst[off + 7]. A short array throws
     * partway through, after the earlier bytes are already written.
     */
    public static void encodeLongBE(byte[] dst, int off, long v) {
        encodeIntBE(dst, off, (int) (v >> 32));
        encodeIntBE(dst, off + 4, (int) v);
    }

    public static void encodeIntBE(byte[] dst, int off, int v) {
        // Passing v >> 16 unmasked works because encodeShortBE keeps only the low 16 bits.
        encodeShortBE(dst, off, v >> 16);
        encodeShortBE(dst, off + 2, v);
    }

    /** Writes the low 16 bits of v. */
    public static void encodeShortBE(byte[] dst, int off, int v) {
        dst[off] = (byte) (v >> 8);
        dst[off + 1] = (byte) v;
    }

    /**
     * Throws t unchanged, checked or not. Declared to return an exception so callers can write
     * {@code throw Utils.rethrow(e)}.
     */
    public static RuntimeException rethrow(Throwable t) {
        throw Utils.<RuntimeException>sneaky(t);
    }

    /**
     * The unchecked cast is erased, so t is thrown unchanged; with T inferred as RuntimeException,
     * callers need no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Lexicographic order of unsigned bytes; a prefix sorts before the longer array.
     */
    public static int compareUnsigned(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, b);
    }

    /**
     * Compares a[aOff, aOff + aLen) with b[bOff, bOff + bLen); a range past either array throws.
     */
    public static int compareUnsigned(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        return Arrays.compareUnsigned(a, aOff, aOff + aLen, b, bOff, bOff + bLen);
    }
}
