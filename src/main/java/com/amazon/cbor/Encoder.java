package com.amazon.cbor;

import java.nio.charset.StandardCharsets;

/**
 * Static encoding helpers for CBOR heads, numbers and text.
 */
public class Encoder {
    public static byte[] encodeUtf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Copies len bytes with every bit inverted; src and dst may be the same range. */
    public static void flipCopy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        for (int i = 0; i < len; i++) {
            dst[dstOff + i] = (byte) ~src[srcOff + i];
        }
    }

    /** A number string with '.', 'e' or 'E' is written as a decimal, otherwise as an integer. */
    public static boolean isDecimal(String number) {
        return number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0;
    }

    /**
     * Returns the IEEE 754 half-precision bits nearest to f (ties round up in magnitude).
     */
    public static int float32to16(float f) {
        int bits = Float.floatToRawIntBits(f);
        int sign = (bits >>> 16) & 0x8000;
        int rawExp = (bits >>> 23) & 0xff;
        int mant = bits & 0x7fffff;
        // Rebias from 127 to 15. Example: 1.0f has raw exponent 127, giving 15 and the half bits
        // 0x3c00.
        int exp = rawExp - 127 + 15;
        if (rawExp == 0xff) {
            // Infinity keeps a zero mantissa; NaN keeps a quiet NaN bit
            return sign | 0x7c00 | (mant != 0 ? 0x200 : 0);
        }
        // Too large for half precision; the result is a signed infinity.
        if (exp >= 31) {
            return sign | 0x7c00;
        }
        if (exp <= 0) {
            // Below half the smallest subnormal, so the result rounds to a signed zero.
            if (exp < -10) {
                return sign;
            }
            // subnormal: the implicit leading bit becomes part of the mantissa
            mant |= 0x800000;
            int shift = 14 - exp;
            // Adds the highest dropped bit to round. Example: exp 0 gives shift 14, dropping the
            // low 14 of the 24 mantissa bits.
            return sign | ((mant >>> shift) + ((mant >>> (shift - 1)) & 1));
        }
        // A carry out of the mantissa moves into the exponent, which is the right result
        return (sign | (exp << 10) | (mant >>> 13)) + ((mant >>> 12) & 1);
    }

    /**
     * Returns the length of the shortest CBOR head holding value: 1, 2, 3, 5 or 9 bytes.
     */
    public static int calculateCborFieldSize(long value) {
        // Example: 500 needs 3 bytes, the initial byte plus two.
        if (value < 24) {
            return 1;
        }
        if (value < 0x100) {
            return 2;
        }
        if (value < 0x10000) {
            return 3;
        }
        return value < 0x100000000L ? 5 : 9;
    }

    /**
     * Writes the shortest CBOR head for majorTypeBits and value backwards, so that it ends at
     * endOffset.
     *
     * @return the offset of the head's first byte
     */
    public static int prependCborTypePrefix(byte[] buf, int endOffset, int majorTypeBits, long value) {
        int size = calculateCborFieldSize(value);
        int start = endOffset - size;
        if (size == 1) {
            // value is below 24 here, so it fits the additional info bits.
            buf[start] = (byte) (majorTypeBits + value);
            return start;
        }
        // sizes 2, 3, 5 and 9 take additional info 24, 25, 26 and 27
        buf[start] = (byte) (majorTypeBits + 24 + Integer.numberOfTrailingZeros(size - 1));
        // Bytes are written from the end backwards, lowest first, which gives big-endian order.
        for (int i = endOffset - 1; i > start; i--, value >>>= 8) {
            buf[i] = (byte) value;
        }
        return start;
    }

    /**
     * Writes value as the shortest CBOR integer so that it ends at endOffset.
     *
     * @return the offset of the integer's first byte
     */
    public static int prependCborInteger(byte[] buf, int endOffset, long value) {
        long signum = value >> 63;
        // signum is 0 or -1; value ^ signum maps a negative n to -1 - n and signum & 0x20 selects
        // major type 1. Example: -500 gives 0x39 0x01 0xf3.
        return prependCborTypePrefix(buf, endOffset, (int) signum & 0x20, value ^ signum);
    }
}
