package com.amazon.dax.bits;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An order-preserving byte form of decimal numbers: comparing two encodings as unsigned bytes
 * orders them like the numbers. With v = 0.d1...dn * 10^E (trailing zeros stripped):
 * 0 is {@code 80}; v &gt; 0 is {@code c0}, the 4-byte big-endian {@code E ^ 0x80000000}, one byte
 * {@code d+1} per digit and a {@code 00} terminator; v &lt; 0 is {@code 40} followed by the
 * inverted bytes of the positive form of |v| after its {@code c0}.
 */
public class LexDecimal {
    private static final int ZERO = 0x80;
    private static final int POSITIVE = 0xc0;
    private static final int NEGATIVE = 0x40;

    /**
     * @param form only 0, the plain form, is defined
     */
    public static byte[] encode(BigDecimal v, int form) {
        if (form != 0) {
            throw new IllegalArgumentException("Unsupported LexDecimal form: " + form);
        }
        if (v.signum() == 0) {
            return new byte[] {(byte) ZERO};
        }
        // Stripping first gives each value one encoding: 1.50 and 1.5 both yield the digits "15".
        v = v.stripTrailingZeros();
        String digits = v.unscaledValue().abs().toString();
        int n = digits.length();
        // E is precision minus scale. For 123.4 the unscaled value is 1234, the scale 1 and the
        // precision 4, so E = 3. Flipping the sign bit makes negative exponents sort below
        // positive ones as unsigned bytes.
        int exp = (v.precision() - v.scale()) ^ 0x80000000;
        int flip = v.signum() < 0 ? 0xff : 0;
        // One head byte, four exponent bytes, n digit bytes and the terminator.
        byte[] b = new byte[n + 6];
        b[0] = (byte) (flip == 0 ? POSITIVE : NEGATIVE);
        for (int i = 1; i <= 4; i++) {
            b[i] = (byte) ((exp >> (32 - 8 * i)) ^ flip);
        }
        for (int i = 0; i < n; i++) {
            // Digits are stored as 1 to 10, so no digit byte is 0. That value is reserved for the
            // terminator.
            b[i + 5] = (byte) ((digits.charAt(i) - '0' + 1) ^ flip);
        }
        // Positives end in 00 and negatives in ff. A shorter digit run therefore sorts first among
        // positives and last among negatives, so -0.1 sorts after -0.12.
        b[n + 5] = (byte) flip;
        return b;
    }

    /**
     * Decodes the number at offset, reading up to its terminator or the end of src, and puts it
     * in out[0].
     *
     * @return the offset after the number
     */
    public static int decode(byte[] src, int offset, BigDecimal[] out) {
        int head = src[offset++] & 0xff;
        if (head == ZERO) {
            out[0] = BigDecimal.ZERO;
            return offset;
        }
        if (head != POSITIVE && head != NEGATIVE) {
            throw new IllegalArgumentException("Malformed LexDecimal");
        }
        int flip = head == NEGATIVE ? 0xff : 0;
        int exp = 0;
        for (int i = 0; i < 4; i++) {
            exp = (exp << 8) | ((src[offset++] ^ flip) & 0xff);
        }
        exp ^= 0x80000000;
        StringBuilder digits = new StringBuilder();
        while (offset < src.length) {
            int d = (src[offset++] ^ flip) & 0xff;
            if (d == 0) {
                break;
            }
            digits.append((char) ('0' + d - 1));
        }
        // An empty digit run gives an empty string, which BigInteger rejects with
        // NumberFormatException.
        BigInteger unscaled = new BigInteger(digits.toString());
        // The scale is the digit count minus E, so digits "1234" with E = 3 give scale 1, which is
        // 123.4.
        BigDecimal v = new BigDecimal(flip == 0 ? unscaled : unscaled.negate(), digits.length() - exp);
        // Whole numbers come back in plain form, 100 rather than 1E+2
        out[0] = v.scale() < 0 ? v.setScale(0) : v;
        return offset;
    }
}
