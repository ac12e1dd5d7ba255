package com.amazon.cbor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Static helpers that decode CBOR items in place in a byte array. The IntRef arguments give the
 * offset of the item and are moved past what was decoded.
 */
public class Decoder {
    public static final BigDecimal DECIMAL_TWO = BigDecimal.valueOf(2);

    /**
     * Widens IEEE 754 half bits: the sign moves from bit 15 to bit 31, the exponent is rebiased
     * from 15 to 127 and the 10 mantissa bits move up 13 places. Example: 0x3c00 has exponent 15,
     * giving float exponent 127, which is 1.0f.
     */
    public static float float16to32(int halfBits) {
        int sign = (halfBits & 0x8000) << 16;
        int exp = (halfBits >>> 10) & 0x1f;
        int mant = halfBits & 0x3ff;
        if (exp == 0) {
            // zero or subnormal: mant * 2^-24, exact in a float
            float f = mant * 0x1p-24f;
            return sign != 0 ? -f : f;
        }
        if (exp == 0x1f) {
            // Exponent 31 maps to float exponent 255; a zero mantissa stays infinity and a nonzero
            // one stays NaN with its payload shifted up.
            return Float.intBitsToFloat(sign | 0x7f800000 | (mant << 13));
        }
        return Float.intBitsToFloat(sign | ((exp + 127 - 15) << 23) | (mant << 13));
    }

    public static String decodeUtf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String decodeUtf8(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /**
     * Decodes len UTF-8 bytes into dst, which must have room for len chars after dstOff.
     *
     * @return the offset in dst after the last char written
     */
    public static int decodeUtf8(byte[] src, int off, int len, char[] dst, int dstOff) {
        // Malformed bytes become replacement chars, so the count written can differ from len.
        String s = decodeUtf8(src, off, len);
        s.getChars(0, s.length(), dst, dstOff);
        return dstOff + s.length();
    }

    public static boolean verifyUtf8(byte[] b, int off, int len) {
        try {
            // A fresh decoder reports malformed input by throwing, unlike the String constructor,
            // which substitutes.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, off, len));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Reads the head at ref and moves ref past it.
     *
     * @return the head's argument; -1 for an indefinite length
     */
    private static long decodeHead(byte[] src, IntRef ref) {
        // Only the additional info is read here; callers read the major type from the same byte
        // before calling.
        int info = src[ref.value++] & 0x1f;
        if (info < 24) {
            return info;
        }
        // Info 31 marks an indefinite length; no argument bytes follow it.
        if (info == 31) {
            return -1;
        }
        // Additional info 28 to 30 is reserved.
        if (info > 27) {
            throw new IllegalArgumentException("Illegal field size");
        }
        long value = 0;
        // Info 24 to 27 reads 1, 2, 4 or 8 big-endian bytes. An 8-byte argument above
        // Long.MAX_VALUE comes back negative and callers read it as unsigned.
        for (int n = 1 << (info - 24); n > 0; n--) {
            value = (value << 8) | (src[ref.value++] & 0xff);
        }
        return value;
    }

    /**
     * Checks that the item at ref is a definite string of the major type majorTypeBits (64 bytes,
     * 96 text) and moves ref to the end of its payload, which starts at ref.value - length.
     *
     * @return the payload length
     * @throws IllegalArgumentException for another type or a malformed item
     */
    public static int decodeCborValueBounds(byte[] src, IntRef ref, int majorTypeBits) {
        // The byte is peeked without advancing, so a wrong type leaves ref unchanged.
        int type = src[ref.value] & 0xff;
        if ((type & 0xe0) != majorTypeBits || (type & 0x1f) == 31) {
            throw new IllegalArgumentException("Unexpected CBOR type: " + type);
        }
        long len = decodeHead(src, ref);
        // Compared as a long before the cast, so a huge length cannot wrap to a negative int.
        if (len > src.length - ref.value) {
            throw new IllegalArgumentException("Truncated CBOR string");
        }
        ref.value += (int) len;
        return (int) len;
    }

    /**
     * Reads the head of an array, after any tags (so a tagged set gives its element count), and
     * moves ref to the first element.
     *
     * @return the element count, or fail when the item is not a definite array
     */
    public static int decodeCborSize(byte[] src, IntRef ref, int fail) {
        for (;;) {
            int type = src[ref.value] & 0xff;
            // ref moves past each head even when the result is fail.
            long size = decodeHead(src, ref);
            // Major type 6 is a tag; its item follows, so the loop reads the next head.
            if ((type >> 5) == 6) {
                continue;
            }
            // An indefinite array gives -1 from decodeHead and so returns fail.
            return (type >> 5) == 4 && size >= 0 && size <= Integer.MAX_VALUE ? (int) size : fail;
        }
    }

    /**
     * @return the offset just after the complete item at offset
     */
    public static int skipCborItem(byte[] src, int offset) {
        int type = src[offset] & 0xff;
        IntRef ref = new IntRef(offset);
        long arg = decodeHead(src, ref);
        int major = type >> 5;
        // Indefinite strings, arrays and maps hold items up to the 0xff break byte; the result
        // points past that byte.
        if (major >= 2 && major <= 5 && (type & 0x1f) == 31) {
            offset = ref.value;
            while (src[offset] != (byte) 0xff) {
                offset = skipCborItem(src, offset);
            }
            return offset + 1;
        }
        switch (major) {
        case 2:
        case 3:
            return ref.value + (int) arg;
        case 5:
            // A map of n pairs holds 2n items.
            arg *= 2;
            // fall through
        case 4:
            offset = ref.value;
            for (; arg > 0; arg--) {
                offset = skipCborItem(src, offset);
            }
            return offset;
        case 6:
            // A tag covers exactly one following item.
            return skipCborItem(src, ref.value);
        default:
            // Majors 0, 1 and 7 are only a head; decodeHead already stepped over float and
            // simple-value bytes.
            return ref.value;
        }
    }

    /**
     * Decodes the byte string that follows a bignum tag (2 or 3) as the two's-complement bytes of
     * its value, ready for {@code new BigInteger(byte[])}.
     */
    public static byte[] decodeCborBytes(int tag, byte[] src, IntRef ref) {
        int len = decodeCborValueBounds(src, ref, 64);
        int start = ref.value - len;
        // tag 3 holds n for the value -1 - n, whose two's complement is ~n
        int flip = tag == 3 ? 0xff : 0;
        // The extra leading byte fixes the sign: 0x00 keeps tag 2 non-negative even when its top
        // bit is set, 0xff makes tag 3 negative. Example: tag 3 with payload 0x01 gives 0xff 0xfe,
        // which is -2, that is -1 - 1.
        byte[] bytes = new byte[len + 1];
        bytes[0] = (byte) flip;
        for (int i = 0; i < len; i++) {
            bytes[i + 1] = (byte) (src[start + i] ^ flip);
        }
        return bytes;
    }

    /** Returns the payload of the byte string at ref. */
    public static byte[] decodeCborBytes(byte[] src, IntRef ref) {
        int len = decodeCborValueBounds(src, ref, 64);
        return Arrays.copyOfRange(src, ref.value - len, ref.value);
    }

    /** Returns the UTF-8 payload of the text string at ref. */
    public static byte[] decodeCborStringAsBytes(byte[] src, IntRef ref) {
        int len = decodeCborValueBounds(src, ref, 96);
        return Arrays.copyOfRange(src, ref.value - len, ref.value);
    }

    /**
     * Decodes the [exponent, mantissa] pair that follows tag 4 (decimal fraction, base 10) or
     * tag 5 (bigfloat, base 2).
     */
    public static BigDecimal decodeCborBigDecimal(int tag, byte[] src, IntRef ref) {
        // 0x82 is the one-byte head of a definite two-item array; no other head form is accepted.
        if ((src[ref.value++] & 0xff) != 0x82) {
            throw new IllegalArgumentException("Malformed decimal");
        }
        // An exponent outside the int range throws ArithmeticException.
        int exp = Math.toIntExact(decodeAnyCborLong(src, ref));
        BigInteger mant = decodeCborBigInteger(src, ref);
        // Example: tag 4 [-2, 125] gives scale 2, so 1.25; tag 5 [-1, 3] gives 3 * 5 with scale 1,
        // so 1.5.
        if (tag == 4) {
            return new BigDecimal(mant, -exp);
        }
        // m * 2^-k = m * 5^k * 10^-k
        return exp >= 0 ? new BigDecimal(mant.shiftLeft(exp))
                : new BigDecimal(mant.multiply(BigInteger.valueOf(5).pow(-exp)), -exp);
    }

    /** Decodes a tag 4 or tag 5 item at ref. */
    public static BigDecimal decodeCborBigDecimal(byte[] src, IntRef ref) {
        int type = src[ref.value] & 0xff;
        long tag = decodeHead(src, ref);
        if ((type >> 5) != 6 || (tag != 4 && tag != 5)) {
            throw new IllegalArgumentException("Not a decimal");
        }
        return decodeCborBigDecimal((int) tag, src, ref);
    }

    /** Decodes an integer of any size, or a bignum (tag 2 or 3), at ref. */
    public static BigInteger decodeCborBigInteger(byte[] src, IntRef ref) {
        int type = src[ref.value] & 0xff;
        long arg = decodeHead(src, ref);
        switch (type >> 5) {
        case 0:
            return decodePositiveBigInteger(arg);
        case 1:
            return decodeNegativeBigInteger(arg);
        case 6:
            // Only the bignum tags are accepted; other tags fall through to the exception.
            if (arg == 2 || arg == 3) {
                return new BigInteger(decodeCborBytes((int) arg, src, ref));
            }
            // fall through
        default:
            throw new IllegalArgumentException("Not an integer");
        }
    }

    /** Decodes an integer at ref that fits in a long. */
    public static long decodeAnyCborLong(byte[] src, IntRef ref) {
        int type = src[ref.value] & 0xff;
        long arg = decodeHead(src, ref);
        // Info 31 is not valid for integers; checking it here reports it as not an integer rather
        // than as the range error its -1 argument would give.
        if ((type >> 5) > 1 || (type & 0x1f) == 31) {
            throw new IllegalArgumentException("Not an integer");
        }
        // A negative arg is an unsigned argument of 2^63 or more, beyond the long range for either
        // sign.
        if (arg < 0) {
            throw new ArithmeticException("Integer out of long range");
        }
        // Major 1 holds -1 - n, which is ~n. Example: argument 9 gives -10.
        return type < 0x20 ? arg : ~arg;
    }

    /** Bits of d that order like d when compared as signed longs. */
    public static long doubleCompareBits(double d) {
        return fixBits(Double.doubleToRawLongBits(d));
    }

    /**
     * Maps raw IEEE 754 bits to a long that orders like the number: negative values get their
     * magnitude bits inverted, so -0.0 sorts just below 0.0.
     */
    public static long fixBits(long ieeeRawBits) {
        // For a negative value the XOR flips every bit but the sign, reversing their order.
        // Example: -0.0 has raw bits 0x8000000000000000 and maps to -1, below the 0 of 0.0.
        return ieeeRawBits ^ ((ieeeRawBits >> 63) & Long.MAX_VALUE);
    }

    public static boolean isInfinityOrNaN(double d) {
        return Double.isInfinite(d) || Double.isNaN(d);
    }

    /**
     * Compares a with b exactly. An infinite b is beyond every a; NaN sorts above everything.
     */
    public static int compare(BigDecimal a, double b) {
        if (isInfinityOrNaN(b)) {
            // Only negative infinity gives 1; positive infinity and every NaN give -1.
            return b < 0 ? 1 : -1;
        }
        // new BigDecimal(double) takes the exact binary value, so no rounding enters the
        // comparison.
        return a.compareTo(new BigDecimal(b));
    }

    /** Reads the argument of a major type 0 head as an unsigned 64-bit value. */
    public static BigInteger decodePositiveBigInteger(long unsignedArg) {
        BigInteger v = BigInteger.valueOf(unsignedArg & Long.MAX_VALUE);
        // Example: an argument of all one bits gives 2^64 - 1.
        return unsignedArg < 0 ? v.setBit(63) : v;
    }

    /** The value of a major type 1 head: -1 - unsigned(arg). */
    public static BigInteger decodeNegativeBigInteger(long unsignedArg) {
        // not() computes -1 - x, so an argument of 9 gives -10.
        return decodePositiveBigInteger(unsignedArg).not();
    }
}
