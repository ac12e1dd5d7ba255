package com.amazon.dax.bits;

import com.amazon.cbor.Decoder;
import com.amazon.cbor.IntRef;

import java.io.IOException;
import java.util.Arrays;

/**
 * Structural equality of CBOR-encoded attribute values.
 */
public class Equality {
    /**
     * Compares the item at aOff with the item at bOff. Numbers are equal by value; arrays element
     * by element in order; maps and the tagged sets (3321-3323) hold equal members in any order;
     * everything else must have the same bytes. The offsets are not moved.
     */
    public static boolean cborEquals(byte[] a, int aOff, byte[] b, int bOff) throws IOException {
        boolean number = isNumber(a, aOff);
        if (number || isNumber(b, bOff)) {
            // A number is never equal to a non-number, and two numbers are equal when their values
            // match, whatever their encodings.
            return number && isNumber(b, bOff) && DaxDecoder.compareCbor(a, aOff, b, bOff, 1) == 0;
        }
        int major = (a[aOff] & 0xff) >> 5;
        IntRef ra = new IntRef(aOff);
        IntRef rb = new IntRef(bOff);
        long na = head(a, ra);
        long nb = head(b, rb);
        // An indefinite length gives -1, so such items skip the structural compare and must match
        // byte for byte.
        if (major == (b[bOff] & 0xff) >> 5 && na == nb && na >= 0) {
            switch (major) {
            case 4:
                for (int pa = ra.value, pb = rb.value; na > 0; na--) {
                    if (!cborEquals(a, pa, b, pb)) {
                        return false;
                    }
                    pa = Decoder.skipCborItem(a, pa);
                    pb = Decoder.skipCborItem(b, pb);
                }
                return true;
            case 5:
                return sameMembers(a, ra.value, b, rb.value, (int) na, true);
            case 6:
                // A set counts only when its tag wraps a definite array on both sides; any other
                // tagged item is compared by its bytes.
                if (na >= 3321 && na <= 3323 && (a[ra.value] & 0xe0) == 0x80 && (b[rb.value] & 0xe0) == 0x80) {
                    long size = head(a, ra);
                    if (size == head(b, rb) && size >= 0) {
                        return sameMembers(a, ra.value, b, rb.value, (int) size, false);
                    }
                }
                break;
            default:
                break;
            }
        }
        // The spans are compared exactly, so the same value written with a wider head is unequal.
        return Arrays.equals(a, aOff, Decoder.skipCborItem(a, aOff), b, bOff, Decoder.skipCborItem(b, bOff));
    }

    /**
     * True when each of the n members (map entries when isMap) starting at pa has an equal
     * member among the n starting at pb. Keys and set members are unique, so this is equality.
     */
    private static boolean sameMembers(byte[] a, int pa, byte[] b, int pb, int n, boolean isMap) throws IOException {
        for (int i = 0; i < n; i++) {
            int va = Decoder.skipCborItem(a, pa);
            boolean found = false;
            for (int j = 0, q = pb; j < n && !found; j++) {
                int vb = Decoder.skipCborItem(b, q);
                // A map entry matches only when both its key and its value are equal.
                found = cborEquals(a, pa, b, q) && (!isMap || cborEquals(a, va, b, vb));
                // For maps, q moves past the value as well as the key.
                q = isMap ? Decoder.skipCborItem(b, vb) : vb;
            }
            if (!found) {
                return false;
            }
            pa = isMap ? Decoder.skipCborItem(a, va) : va;
        }
        return true;
    }

    private static boolean isNumber(byte[] src, int off) {
        int type = src[off] & 0xff;
        // integers, bignum and decimal tags 2-5, and the three float widths
        return type < 0x40 || (type >= 0xc2 && type <= 0xc5) || (type >= 0xf9 && type <= 0xfb);
    }

    /** Reads a head, moving ref past it; -1 for an indefinite length. */
    private static long head(byte[] src, IntRef ref) {
        int info = src[ref.value++] & 0x1f;
        if (info < 24 || info > 27) {
            return info < 24 ? info : -1;
        }
        long value = 0;
        // Info 24-27 read 1, 2, 4 or 8 bytes; for example, info 25 reads two bytes.
        for (int n = 1 << (info - 24); n > 0; n--) {
            value = (value << 8) | (src[ref.value++] & 0xff);
        }
        return value;
    }
}
