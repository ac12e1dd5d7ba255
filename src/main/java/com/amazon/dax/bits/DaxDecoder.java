/*
 * Static helpers that inspect DynamoDB attribute values stored as CBOR bytes, working on the
 * encoded bytes without first building objects. getType classifies an item by its initial byte and
 * tag. The contains methods test for a substring or for membership in a set or list. The compare
 * methods order an item against raw bytes, a long, a double, a BigDecimal or another item. Each
 * method reads the CBOR head itself: the major type is in the top three bits, the argument size is
 * in the low five, and argument bytes are big-endian. Most methods take a caller-chosen fail value
 * for type mismatches or unreadable heads, which the caller can keep apart from -1 (not found or
 * less) and 0 (found or equal).
 */
package com.amazon.dax.bits;

import com.amazon.cbor.Decoder;
import com.amazon.cbor.IntRef;
import com.amazon.cbor.Utils;
import com.amazon.dax.bits.dynamodb.DynamoDbType;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Extends Decoder, whose static helpers are called here unqualified: decodeCborValueBounds,
 * decodeCborSize, skipCborItem, decodeCborBytes, decodeCborBigDecimal and the float and bit
 * helpers.
 */
public class DaxDecoder extends Decoder {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final BigDecimal DECIMAL_TWO = BigDecimal.valueOf(2);

    /**
     * Tests whether the item at srcOffset contains the raw bytes subarr[subarrOffset, +subarrLen).
     * subarrType is a CBOR initial byte whose major type says what those bytes are. A String item
     * gets a substring search; a StringSet, BinarySet or List gets a scan for an element with
     * exactly those bytes. Returns 0 when found and -1 when not. Returns fail for other item
     * kinds, for a major type that does not fit the item (text for String and StringSet, byte
     * string for BinarySet), or for an unreadable head.
     */
    public static int containsString(byte[] src, int srcOffset, byte[] subarr, int subarrOffset, int subarrLen, int subarrType, int fail) throws IOException {
        DynamoDbType type = getType(src, srcOffset);
        switch (type) {
            case String:
                {
                    // 96 is major type 3, text string; a byte-string needle against a String item
                    // yields fail rather than -1.
                    if ((subarrType & 0xe0) != 96) {
                        return fail;
                    }
                    IntRef srcOffsetRef = new IntRef(srcOffset);
                    int srcLen;
                    try {
                        // decodeCborValueBounds advances the ref past the string and returns its
                        // length, so the content starts at the advanced offset minus that length.
                        // An IllegalArgumentException from it becomes fail.
                        srcLen = decodeCborValueBounds(src, srcOffsetRef, 96);
                    } catch (IllegalArgumentException e) {
                        return fail;
                    }
                    if (srcLen < 0) {
                        return fail;
                    }
                    // An empty needle makes subArrayIndex return 1, not -1, so it counts as found.
                    // Example: item "abc" with needle "bc" finds an index, so the result is 0;
                    // needle "abcd" is longer than 3 bytes and gives -1 at once.
                    return subarrLen > srcLen ? -1 : subArrayIndex(src, srcOffsetRef.value - srcLen, srcLen, subarr, subarrOffset, subarrLen) == -1 ? -1 : 0;
                }
            case StringSet:
                // Each guard repeats its own type test because control reaches the following case
                // labels by fall-through; only the guard for the actual item type can reject.
                if (type == DynamoDbType.StringSet && (subarrType & 0xe0) != 96) {
                    return fail;
                }
                // fall through
            case BinarySet:
                // 64 is major type 2, byte string.
                if (type == DynamoDbType.BinarySet && (subarrType & 0xe0) != 64) {
                    return fail;
                }
                break;
            // A List accepts a needle of any major type; an element of another type simply fails
            // to compare equal and is skipped.
            case List:
                break;
            default:
                return fail;
        }
        IntRef setSrcOffsetRef = new IntRef(srcOffset);
        // The count is rejected when negative or when it equals fail, which is handed to
        // decodeCborSize as its third argument.
        int size = decodeCborSize(src, setSrcOffsetRef, fail);
        if (size < 0 || size == fail) {
            return fail;
        }
        // compareCborValue does not move past an element of another type, e.g. a number in a List,
        // so each element is skipped from its start before the next test.
        while (size-- > 0) {
            int element = setSrcOffsetRef.value;
            // compareCborValue gives 0 only when the element has the needle's major type and
            // identical content bytes. Example: StringSet element "ab" against needle "ab" is 0,
            // while "abc" against "ab" is nonzero.
            if (compareCborValue(src, setSrcOffsetRef, subarr, subarrOffset, subarrLen, subarrType, fail) == 0) {
                return 0;
            }
            setSrcOffsetRef.value = skipCborItem(src, element);
        }
        return -1;
    }

    /**
     * Like containsString, but the needle is itself a complete CBOR item at subarr[subarrOffset].
     * A String item gets a substring test against a String needle. Sets and lists get an element
     * scan with Equality.cborEquals. Sets demand the matching scalar type (NumberSet with Number,
     * StringSet with String, BinarySet with Binary), while a List takes any needle. Returns 0
     * found, -1 absent, and fail for a type mismatch, an unreadable head or an unsupported item
     * type.
     */
    public static int containsCbor(byte[] src, int srcOffset, byte[] subarr, int subarrOffset, int fail) throws IOException {
        DynamoDbType srcType = getType(src, srcOffset);
        DynamoDbType subType = getType(subarr, subarrOffset);
        int retVal = fail;
        switch (srcType) {
            case String:
                {
                    if (subType != DynamoDbType.String) {
                        return fail;
                    }
                    IntRef srcOffsetRef = new IntRef(srcOffset);
                    int srcLen;
                    try {
                        srcLen = decodeCborValueBounds(src, srcOffsetRef, 96);
                    } catch (IllegalArgumentException e) {
                        return fail;
                    }
                    if (srcLen < 0) {
                        return fail;
                    }
                    // The needle's head is decoded separately so that only its content bytes are
                    // searched for, not its length prefix.
                    IntRef subOffsetRef = new IntRef(subarrOffset);
                    int subLen;
                    try {
                        subLen = decodeCborValueBounds(subarr, subOffsetRef, 96);
                    } catch (IllegalArgumentException e2) {
                        return fail;
                    }
                    // A needle longer than the item cannot be a substring, so -1 is returned
                    // without building the prefix table.
                    if (subLen > srcLen) {
                        return -1;
                    }
                    // Both ranges start at the advanced offset minus the length, so neither
                    // string's head takes part in the search; an empty needle counts as found.
                    retVal = subArrayIndex(src, srcOffsetRef.value - srcLen, srcLen, subarr, subOffsetRef.value - subLen, subLen) == -1 ? -1 : 0;
                    break;
                }
            case NumberSet:
                // Only the guard for the actual srcType can fail; the others are passed by their
                // own type tests as control falls through to the shared scan under List.
                if (srcType == DynamoDbType.NumberSet && subType != DynamoDbType.Number) {
                    return fail;
                }
                // fall through
            case StringSet:
                if (srcType == DynamoDbType.StringSet && subType != DynamoDbType.String) {
                    return fail;
                }
                // fall through
            case BinarySet:
                if (srcType == DynamoDbType.BinarySet && subType != DynamoDbType.Binary) {
                    return fail;
                }
                // fall through
            case List:
                {
                    IntRef listSrcOffsetRef = new IntRef(srcOffset);
                    int size = decodeCborSize(src, listSrcOffsetRef, -1);
                    if (size < 0) {
                        return fail;
                    }
                    // Each element is tested from its start; after a miss, skipCborItem moves the
                    // ref past the whole element, including any nested content.
                    while (size-- > 0) {
                        if (Equality.cborEquals(src, listSrcOffsetRef.value, subarr, subarrOffset)) {
                            return 0;
                        }
                        listSrcOffsetRef.value = skipCborItem(src, listSrcOffsetRef.value);
                    }
                    retVal = -1;
                    break;
                }
            default:
                retVal = fail;
                break;
        }
        return retVal;
    }

    /**
     * Scans a NumberSet or List for an element numerically equal to value. Returns 0 on the first
     * hit, -1 if none, and fail for other item types or a negative count. compareCborLong's result
     * equals value exactly when the element equals it, and value + 1 is passed as its fail so that
     * non-numeric elements such as strings read as unequal. Example: list [4, 5] with value 5:
     * 0x04 returns 4 and is skipped, then 0x05 returns 5 and the method returns 0.
     */
    public static int containsLong(byte[] src, int srcOffset, long value, int fail) throws IOException {
        DynamoDbType type = getType(src, srcOffset);
        if (type != DynamoDbType.NumberSet && type != DynamoDbType.List) {
            return fail;
        }
        IntRef srcOffsetRef = new IntRef(srcOffset);
        int size = decodeCborSize(src, srcOffsetRef, -1);
        if (size < 0) {
            return fail;
        }
        // remaining holds the count before the decrement, so the body runs exactly size times, as
        // while (size-- > 0) would.
        while (true) {
            int remaining = size;
            size = remaining - 1;
            if (remaining > 0) {
                if (compareCborLong(src, srcOffsetRef.value, value, value + 1) != value) {
                    // compareCborLong takes the offset by value and leaves the ref untouched, so
                    // the skip starts from the element's head.
                    srcOffsetRef.value = skipCborItem(src, srcOffsetRef.value);
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Same scan as containsLong, using compareCborDouble, which returns 0 on equality. fail is
     * given as 1, so a non-numeric element, true, false or null never reads as equal. Integer,
     * bignum, decimal and float elements are each compared numerically.
     */
    public static int containsDouble(byte[] src, int srcOffset, double value, int fail) throws IOException {
        DynamoDbType type = getType(src, srcOffset);
        if (type != DynamoDbType.NumberSet && type != DynamoDbType.List) {
            return fail;
        }
        IntRef srcOffsetRef = new IntRef(srcOffset);
        int size = decodeCborSize(src, srcOffsetRef, -1);
        if (size < 0) {
            return fail;
        }
        while (true) {
            int remaining = size;
            size = remaining - 1;
            if (remaining > 0) {
                if (compareCborDouble(src, srcOffsetRef.value, value, 1) != 0) {
                    srcOffsetRef.value = skipCborItem(src, srcOffsetRef.value);
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Same scan with compareCborBigDecimal, passing 1 as fail. A null value matches an element
     * that is the CBOR null byte, because compareCborBigDecimal then returns 0 only for that byte.
     */
    public static int containsBigDecimal(byte[] src, int srcOffset, BigDecimal value, int fail) throws IOException {
        DynamoDbType type = getType(src, srcOffset);
        if (type != DynamoDbType.NumberSet && type != DynamoDbType.List) {
            return fail;
        }
        IntRef srcOffsetRef = new IntRef(srcOffset);
        int size = decodeCborSize(src, srcOffsetRef, -1);
        if (size < 0) {
            return fail;
        }
        while (true) {
            int remaining = size;
            size = remaining - 1;
            if (remaining > 0) {
                if (compareCborBigDecimal(src, srcOffsetRef.value, value, 1) != 0) {
                    srcOffsetRef.value = skipCborItem(src, srcOffsetRef.value);
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Orders the DynamoDB type of the item at offset against typeDef[typeDefOffset, +typeDefLen)
     * by unsigned comparison with that type's getTypeDefBytes, so 0 means the item has exactly
     * that type. Items that getType cannot classify give fail.
     */
    public static int compareCborType(byte[] src, int offset, byte[] typeDef, int typeDefOffset, int typeDefLen, int fail) throws IOException {
        DynamoDbType type = getType(src, offset);
        if (type == DynamoDbType.Unknown) {
            return fail;
        }
        byte[] attrType = type.getTypeDefBytes();
        return Utils.compareUnsigned(attrType, 0, attrType.length, typeDef, typeDefOffset, typeDefLen);
    }

    /**
     * Compares two CBOR items of the same DynamoDB type. Strings and binaries are ordered by the
     * unsigned bytes of their content. Numbers are ordered numerically across integer, bignum,
     * decimal and float encodings. Collections and booleans are only tested for equality. Null
     * arrays, negative offsets or differing types give fail, and two nulls give 0.
     */
    public static int compareCbor(byte[] first, int firstOffset, byte[] second, int secondOffset, int fail) throws IOException {
        if (first == null || second == null || firstOffset < 0 || secondOffset < 0) {
            return fail;
        }
        DynamoDbType firstType = getType(first, firstOffset);
        DynamoDbType secondType = getType(second, secondOffset);
        // Types come from getType, so an integer and a float both count as Number and remain
        // comparable, while a String and a Binary never are.
        if (firstType != secondType) {
            return fail;
        }
        switch (firstType) {
            case Binary:
            case String:
                IntRef firstOffsetRef = new IntRef(firstOffset);
                IntRef secondOffsetRef = new IntRef(secondOffset);
                try {
                    // The kind passed to decodeCborValueBounds: 64 for byte strings, 96 for text.
                    int type = firstType == DynamoDbType.Binary ? 64 : 96;
                    int firstLen = decodeCborValueBounds(first, firstOffsetRef, type);
                    int secondLen = decodeCborValueBounds(second, secondOffsetRef, type);
                    // Each content range starts at the advanced offset minus its length, so the
                    // heads are excluded and two strings of different length prefixes compare only
                    // on content.
                    return Utils.compareUnsigned(first, firstOffsetRef.value - firstLen, firstLen, second, secondOffsetRef.value - secondLen, secondLen);
                } catch (IllegalArgumentException e) {
                    return fail;
                }
            case List:
            case Map:
            case NumberSet:
            case StringSet:
            case BinarySet:
            case Bool:
                // These kinds have no ordering here, so inequality is reported as fail rather than
                // as a sign.
                return Equality.cborEquals(first, firstOffset, second, secondOffset) ? 0 : fail;
            case Null:
                return 0;
            case Number:
                return compareCborNumber(first, firstOffset, second, secondOffset, fail);
            default:
                return fail;
        }
    }

    // Knuth-Morris-Pratt search for sub within src
    private static int subArrayIndex(byte[] src, int srcOffset, int srcLen, byte[] sub, int subOffset, int subLen) {
        // The result is an absolute index into src, or -1; an empty needle returns 1, which
        // callers only test against -1.
        if (subLen == 0) {
            return 1;
        }
        if (subLen > srcLen) {
            return -1;
        }
        // prefixTable[i] is the needle index to fall back to after a mismatch at i, and -1 means
        // move past the current source byte. When sub[i] equals sub[j], i inherits prefixTable[j]
        // so the same byte is not retried. Example for "aab": [-1, -1, 1].
        int[] prefixTable = new int[subLen];
        int j = 0;
        prefixTable[0] = -1;
        for (int i = 1; i < prefixTable.length; i++) {
            if (sub[subOffset + i] != sub[subOffset + j]) {
                prefixTable[i] = j;
            } else {
                prefixTable[i] = prefixTable[j];
            }
            while (j >= 0 && sub[subOffset + i] != sub[subOffset + j]) {
                j = prefixTable[j];
            }
            j++;
        }
        int i2 = 0;
        int j2 = 0;
        // Example: searching "aaab" for "aab" mismatches at the third source byte, falls back to
        // needle index 1, matches, then completes at i2 = 4, returning srcOffset + 4 - 3 =
        // srcOffset + 1.
        while (i2 < srcLen && j2 < subLen) {
            while (j2 >= 0 && src[srcOffset + i2] != sub[subOffset + j2]) {
                j2 = prefixTable[j2];
            }
            j2++;
            i2++;
        }
        if (j2 == subLen) {
            // The loop stops as soon as j2 reaches subLen, so this is the start of the first
            // match.
            return (srcOffset + i2) - subLen;
        }
        return -1;
    }

    /**
     * Compares the numeric item at srcOffset with value and encodes the outcome around value
     * itself. An integer item that fits a long is returned as is. Bignum, decimal, float and null
     * items return value - 1, value or value + 1 as the item is less, equal or greater, so callers
     * test the result against value. fail is returned for reserved argument sizes, non-numeric
     * major types and simple values other than null and floats.
     */
    public static long compareCborLong(byte[] src, int srcOffset, long value, long fail) {
        while (true) {
            // The low five bits give the argument: below 24 it is the value itself, and 24 to 27
            // mean 1, 2, 4 or 8 following bytes.
            int b = src[srcOffset++] & 0xff;
            long attrValue = 0;
            // big-endian argument; the cases fall through to read the remaining bytes
            switch (b & 31) {
                case 27:
                    attrValue = (src[srcOffset++] & 0xffL) << 56 | (src[srcOffset++] & 0xffL) << 48
                            | (src[srcOffset++] & 0xffL) << 40 | (src[srcOffset++] & 0xffL) << 32;
                    // With the top bit set, the 8-byte argument does not fit a long. An unsigned
                    // integer (0x1b) is then above any long and a negative one (0x3b) below, so
                    // the result is decided without further decoding; tags and floats keep the raw
                    // bits and fall through.
                    if (attrValue < 0) {
                        // unsigned/negative integer beyond the long range
                        if (b == 27) {
                            return value + 1;
                        }
                        if (b == 59) {
                            return value - 1;
                        }
                    }
                case 26:
                    attrValue = attrValue | (src[srcOffset++] & 0xffL) << 24 | (src[srcOffset++] & 0xffL) << 16;
                case 25:
                    attrValue |= (src[srcOffset++] & 0xffL) << 8;
                case 24:
                    attrValue |= src[srcOffset++] & 0xffL;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    return fail;
                default:
                    attrValue = b & 31;
                    break;
            }
            switch (b >> 5) {
                case 0:
                    return attrValue;
                case 1:
                    // CBOR negative integers encode -1 - n, which is ~n; for example 0x29 gives ~9
                    // = -10.
                    return ~attrValue;
                case 6:
                    {
                        int tag = (int) attrValue;
                        // A tag number outside int range cannot be a handled tag and is stepped
                        // over like any other unknown tag.
                        if (tag == attrValue) {
                            switch (tag) {
                                case 2:
                                case 3:
                                    {
                                        // Bignum tags 2 and 3 and decimal tags 4 and 5 are decoded
                                        // from the tag content, which starts at the current
                                        // srcOffset, and their compareTo sign is added to value.
                                        BigInteger bi = new BigInteger(decodeCborBytes(tag, src, new IntRef(srcOffset)));
                                        return value + bi.compareTo(BigInteger.valueOf(value));
                                    }
                                case 4:
                                case 5:
                                    {
                                        BigDecimal bd = decodeCborBigDecimal(tag, src, new IntRef(srcOffset));
                                        return value + bd.compareTo(BigDecimal.valueOf(value));
                                    }
                                default:
                                    // Other tags are stepped over: the loop restarts on the tagged
                                    // item, whose head follows the tag's argument bytes.
                                    continue;
                            }
                        }
                        continue;
                    }
                case 7:
                    {
                        double da;
                        switch (b & 31) {
                            case 22:
                                // Null orders above every number.
                                return value + 1;
                            case 25:
                                da = float16to32((int) attrValue);
                                break;
                            case 26:
                                da = Float.intBitsToFloat((int) attrValue);
                                break;
                            case 27:
                                da = Double.longBitsToDouble(attrValue);
                                break;
                            default:
                                return fail;
                        }
                        double dv = value;
                        // When value survives the round trip to double, the comparison is done on
                        // doubles through doubleCompareBits. Otherwise a non-finite item is
                        // decided by its sign bit, and a finite one is compared exactly as a
                        // BigDecimal.
                        if (value == ((long) dv)) {
                            return value + Long.compare(doubleCompareBits(da), doubleCompareBits(dv));
                        }
                        if (isInfinityOrNaN(da)) {
                            if (Double.doubleToRawLongBits(da) < 0) {
                                return value - 1;
                            }
                            return 1 + value;
                        }
                        return value + BigDecimal.valueOf(da).compareTo(BigDecimal.valueOf(value));
                    }
                default:
                    return fail;
            }
        }
    }

    /**
     * Compares the numeric item at srcOffset with value. The sign of the result orders the item
     * against value, but it is not always -1, 0 or 1, because the exponent shortcut returns the
     * exponent difference. Null is greater than any double. True, false, reserved argument sizes
     * and non-numeric major types give fail.
     */
    public static int compareCborDouble(byte[] src, int srcOffset, double value, int fail) {
        while (true) {
            int b = src[srcOffset++] & 0xff;
            long attrValue = 0;
            // big-endian argument; the cases fall through to read the remaining bytes
            switch (b & 31) {
                case 27:
                    attrValue = (src[srcOffset++] & 0xffL) << 56 | (src[srcOffset++] & 0xffL) << 48
                            | (src[srcOffset++] & 0xffL) << 40 | (src[srcOffset++] & 0xffL) << 32;
                case 26:
                    attrValue = attrValue | (src[srcOffset++] & 0xffL) << 24 | (src[srcOffset++] & 0xffL) << 16;
                case 25:
                    attrValue |= (src[srcOffset++] & 0xffL) << 8;
                case 24:
                    attrValue |= src[srcOffset++] & 0xffL;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    return fail;
                default:
                    attrValue = b & 31;
                    break;
            }
            switch (b >> 5) {
                case 0:
                    long bits = Double.doubleToRawLongBits(value);
                    // When attrValue has any bit of this mask set, the order is decided by sign,
                    // then by binary exponent, and only for exponents within one of each other by
                    // an exact BigDecimal comparison.
                    if ((attrValue & (-9007199254740992L)) != 0) {
                        // A negative value has its sign bit set and is below any unsigned integer
                        // item, so the item is greater.
                        if (bits < 0) {
                            return 1;
                        }
                        if ((bits | (-9218868437227405313L)) == -1) {
                            return Long.compare(0L, fixBits(bits));
                        }
                        // attrExp is the position of attrValue's highest set bit and valueExp is
                        // value's unbiased binary exponent. A gap of two or more settles the
                        // order; for example attrExp 60 against valueExp 10 returns 50.
                        int attrExp = 63 - Long.numberOfLeadingZeros(attrValue);
                        int valueExp = Math.getExponent(value);
                        int result = attrExp - valueExp;
                        if (result < -1 || result > 1) {
                            return result;
                        }
                        return compare(new BigDecimal(decodePositiveBigInteger(attrValue)), value);
                    }
                    return Long.compare(doubleCompareBits(attrValue), fixBits(bits));
                case 1:
                    long bits2 = Double.doubleToRawLongBits(value);
                    // Mirrors the unsigned case: a non-negative value is above any negative item,
                    // and the exponent difference is reversed because a larger magnitude means a
                    // smaller number.
                    if ((attrValue & (-9007199254740992L)) != 0) {
                        if (bits2 >= 0) {
                            return -1;
                        }
                        if ((bits2 | (-9218868437227405313L)) == -1) {
                            return Long.compare(0L, fixBits(bits2));
                        }
                        int attrExp2 = 63 - Long.numberOfLeadingZeros(attrValue);
                        int valueExp2 = Math.getExponent(value);
                        int result2 = valueExp2 - attrExp2;
                        if (result2 < -1 || result2 > 1) {
                            return result2;
                        }
                        return compare(new BigDecimal(decodeNegativeBigInteger(attrValue)), value);
                    }
                    // attrValue ^ -1 recovers the negative integer -1 - n before it is compared.
                    return Long.compare(doubleCompareBits(attrValue ^ (-1)), fixBits(bits2));
                case 6:
                    int tag = (int) attrValue;
                    // Tags 2 and 3 are compared as integral BigDecimals and tags 4 and 5 as
                    // decoded decimals. Other tags, and tag numbers beyond int, are stepped over
                    // to the tagged item.
                    if (tag == attrValue) {
                        switch (tag) {
                            case 2:
                            case 3:
                                BigInteger bi = new BigInteger(decodeCborBytes((int) attrValue, src, new IntRef(srcOffset)));
                                return compare(new BigDecimal(bi, 0), value);
                            case 4:
                            case 5:
                                return compare(decodeCborBigDecimal((int) attrValue, src, new IntRef(srcOffset)), value);
                            default:
                                continue;
                        }
                    }
                    continue;
                case 7:
                    double da;
                    switch (b & 31) {
                        case 22:
                            return 1;
                        case 25:
                            da = float16to32((int) attrValue);
                            break;
                        case 26:
                            da = Float.intBitsToFloat((int) attrValue);
                            break;
                        case 27:
                            // An 8-byte float is compared on its raw bits against value's, without
                            // going through a double conversion.
                            return Long.compare(fixBits(attrValue), doubleCompareBits(value));
                        default:
                            return fail;
                    }
                    return Long.compare(doubleCompareBits(da), doubleCompareBits(value));
                default:
                    return fail;
            }
        }
    }

    /**
     * Converts the numeric item at srcOffset to a BigDecimal and returns its compareTo against
     * value, so the result orders the item against value. Null orders above any number, and zeros,
     * infinities and NaN are settled by sign without a BigDecimal. A null value instead asks
     * whether the item is the CBOR null byte (246), giving 0 if so and -1 otherwise.
     */
    public static int compareCborBigDecimal(byte[] src, int srcOffset, BigDecimal value, int fail) {
        if (value == null) {
            return (src[srcOffset] & 0xff) == 246 ? 0 : -1;
        }
        while (true) {
            int b = src[srcOffset++] & 0xff;
            long field = 0;
            // big-endian argument; the cases fall through to read the remaining bytes
            switch (b & 31) {
                case 27:
                    field = (src[srcOffset++] & 0xffL) << 56 | (src[srcOffset++] & 0xffL) << 48
                            | (src[srcOffset++] & 0xffL) << 40 | (src[srcOffset++] & 0xffL) << 32;
                case 26:
                    field = field | (src[srcOffset++] & 0xffL) << 24 | (src[srcOffset++] & 0xffL) << 16;
                case 25:
                    field |= (src[srcOffset++] & 0xffL) << 8;
                case 24:
                    field |= src[srcOffset++] & 0xffL;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    return fail;
                default:
                    field = b & 31;
                    break;
            }
            BigDecimal bd = null;
            switch (b >> 5) {
                case 0:
                    bd = new BigDecimal(decodePositiveBigInteger(field));
                    break;
                case 1:
                    bd = new BigDecimal(decodeNegativeBigInteger(field));
                    break;
                case 6:
                    // Tags 2 and 3 are bignums and 4 and 5 decimals, decoded from the content
                    // after the tag head; any other tag is stepped over by looping to the tagged
                    // item.
                    if (field >= 2 && field <= 3) {
                        BigInteger bi = new BigInteger(decodeCborBytes((int) field, src, new IntRef(srcOffset)));
                        bd = new BigDecimal(bi);
                        break;
                    } else if (field > 3 && field <= 5) {
                        bd = decodeCborBigDecimal((int) field, src, new IntRef(srcOffset));
                        break;
                    }
                    continue;
                case 7:
                    try {
                        switch (b & 31) {
                            case 22:
                                return 1;
                            case 25:
                                int ifield = (int) field;
                                // infinity or NaN
                                if ((ifield | 0xffff83ff) == -1) {
                                    if (ifield < 0) {
                                        ifield ^= 0x7fff;
                                    }
                                    // Casting to short puts the half-float sign bit in the sign
                                    // position, so negative infinity or NaN gives -1 and positive
                                    // gives 1.
                                    return Short.compare((short) ifield, (short) 0);
                                }
                                float fa = float16to32(ifield);
                                // Either zero compares as a float against value.signum(), so the
                                // result depends only on value's sign.
                                if ((ifield & 0x7fff) == 0) {
                                    return Float.compare(fa, value.signum());
                                }
                                bd = BigDecimal.valueOf(fa);
                                break;
                            case 26:
                                int ifield2 = (int) field;
                                // infinity or NaN
                                if ((ifield2 | 0x807fffff) == -1) {
                                    // Flipping the low 31 bits keeps the sign bit, so only the
                                    // sign decides: negative gives -1 and positive gives 1.
                                    if (ifield2 < 0) {
                                        ifield2 ^= 0x7fffffff;
                                    }
                                    return Integer.compare(ifield2, 0);
                                }
                                float fa2 = Float.intBitsToFloat(ifield2);
                                if ((ifield2 & 0x7fffffff) == 0) {
                                    return Float.compare(fa2, value.signum());
                                }
                                bd = BigDecimal.valueOf(fa2);
                                break;
                            case 27:
                                // infinity or NaN
                                if ((field | 0x800fffffffffffffL) == -1) {
                                    return Long.compare(fixBits(field), 0L);
                                }
                                double da = Double.longBitsToDouble(field);
                                // As with the smaller floats, either zero is compared against
                                // value's signum instead of being converted.
                                if ((field & 0x7fffffffffffffffL) == 0) {
                                    return Double.compare(da, value.signum());
                                }
                                bd = BigDecimal.valueOf(da);
                                break;
                            default:
                                return fail;
                        }
                    } catch (NumberFormatException e) {
                        return fail;
                    }
                    break;
                default:
                    return fail;
            }
            // Reached only with bd set, because every other path returns or continues the loop.
            return bd.compareTo(value);
        }
    }

    /**
     * Wraps the offset in a fresh IntRef, so the caller's position is not advanced.
     */
    public static int compareCborValue(byte[] src, int srcOffset, byte[] value, int valueOffset, int valueLen, int type, int fail) {
        return compareCborValue(src, new IntRef(srcOffset), value, valueOffset, valueLen, type, fail);
    }

    /**
     * Compares a string-like item against value[valueOffset, +valueLen) by unsigned bytes of its
     * content, with type handed to decodeCborValueBounds. An IllegalArgumentException or a
     * negative length gives fail. srcOffsetRef is left wherever decodeCborValueBounds moved it.
     */
    public static int compareCborValue(byte[] src, IntRef srcOffsetRef, byte[] value, int valueOffset, int valueLen, int type, int fail) {
        int len;
        try {
            len = decodeCborValueBounds(src, srcOffsetRef, type);
        } catch (IllegalArgumentException e) {
            len = -1;
        }
        if (len < 0) {
            return fail;
        }
        return Utils.compareUnsigned(src, srcOffsetRef.value - len, len, value, valueOffset, valueLen);
    }

    /**
     * Decodes a number, choosing the decoder from the initial byte b[0]. Plain integers with an
     * argument shorter than 8 bytes go to decodeAnyCborLong, and 8-byte ones to
     * decodeCborBigInteger because they may exceed a long. Bignum tags 2 and 3 go to
     * decodeCborBigInteger and decimal tag 4 to decodeCborBigDecimal. Other tags, floats and
     * non-numeric types throw IllegalArgumentException.
     */
    public static Number decodeAnyCborNumber(byte[] b, IntRef srcOffsetRef) {
        switch (b[0] & 0xe0) {
            case 0:
            case 32:
                if ((b[0] & 31) < 27) {
                    return Decoder.decodeAnyCborLong(b, srcOffsetRef);
                }
                return Decoder.decodeCborBigInteger(b, srcOffsetRef);
            case 192:
                switch (b[0] & 31) {
                    case 2:
                    case 3:
                        return Decoder.decodeCborBigInteger(b, srcOffsetRef);
                    case 4:
                        return Decoder.decodeCborBigDecimal(b, srcOffsetRef);
                    default:
                        throw new IllegalArgumentException();
                }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Classifies the item at offset by major type, then by tag number for tags and by the whole
     * initial byte for simple values. Tags 2 to 5 count as Number, and 3321, 3322 and 3323 as
     * StringSet, NumberSet and BinarySet. Reserved or indefinite argument sizes (28 to 31) and
     * anything unlisted are Unknown. Only the tag case uses the decoded argument.
     */
    private static DynamoDbType getType(byte[] src, int offset) {
        long value = 0;
        int b = src[offset++] & 0xff;
        // big-endian argument; the cases fall through to read the remaining bytes
        switch (b & 31) {
            case 27:
                value = (src[offset++] & 0xffL) << 56 | (src[offset++] & 0xffL) << 48 | (src[offset++] & 0xffL) << 40
                        | (src[offset++] & 0xffL) << 32;
            case 26:
                value = value | (src[offset++] & 0xffL) << 24 | (src[offset++] & 0xffL) << 16;
            case 25:
                value |= (src[offset++] & 0xffL) << 8;
            case 24:
                value |= src[offset++] & 0xffL;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                return DynamoDbType.Unknown;
            default:
                value = b & 31;
                break;
        }
        switch (b >> 5) {
            case 0:
            case 1:
                return DynamoDbType.Number;
            case 2:
                return DynamoDbType.Binary;
            case 3:
                return DynamoDbType.String;
            case 4:
                return DynamoDbType.List;
            case 5:
                return DynamoDbType.Map;
            case 6:
                int tag = (int) value;
                // A tag number outside int range cannot match any listed tag.
                if (tag != value) {
                    return DynamoDbType.Unknown;
                }
                switch ((int) value) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return DynamoDbType.Number;
                    case 3321:
                        return DynamoDbType.StringSet;
                    case 3322:
                        return DynamoDbType.NumberSet;
                    case 3323:
                        return DynamoDbType.BinarySet;
                    default:
                        return DynamoDbType.Unknown;
                }
            case 7:
                switch (b) {
                    // 244 and 245 are false and true, 246 is null, and 249 to 251 are half, single
                    // and double floats.
                    case 244:
                    case 245:
                        return DynamoDbType.Bool;
                    case 246:
                        return DynamoDbType.Null;
                    case 249:
                    case 250:
                    case 251:
                        return DynamoDbType.Number;
                    default:
                        return DynamoDbType.Unknown;
                }
            default:
                return DynamoDbType.Unknown;
        }
    }

    /**
     * Orders the number at first against the number at second. second is decoded into a long, a
     * BigDecimal or a double, and the matching comparison is run on first. Integers go through
     * compareCborLong, whose value-relative result Long.compare turns into a sign: second 0x20
     * gives value -1, first 0x01 returns 1, and Long.compare(1, -1) is 1. Unlike its siblings, it
     * throws IllegalStateException for reserved argument sizes in second and returns fail for
     * unknown int-sized tags.
     */
    private static int compareCborNumber(byte[] first, int firstOffset, byte[] second, int secondOffset, int fail) {
        if (first == null || second == null || firstOffset < 0 || secondOffset < 0) {
            return fail;
        }
        while (true) {
            int b = second[secondOffset++] & 0xff;
            long value = 0;
            // big-endian argument; the cases fall through to read the remaining bytes
            switch (b & 31) {
                case 27:
                    value = (second[secondOffset++] & 0xffL) << 56 | (second[secondOffset++] & 0xffL) << 48
                            | (second[secondOffset++] & 0xffL) << 40 | (second[secondOffset++] & 0xffL) << 32;
                case 26:
                    value |= (second[secondOffset++] & 0xffL) << 24 | (second[secondOffset++] & 0xffL) << 16;
                case 25:
                    value |= (second[secondOffset++] & 0xffL) << 8;
                case 24:
                    value |= second[secondOffset++] & 0xffL;
                    break;
                case 28:
                case 29:
                case 30:
                case 31:
                    throw new IllegalStateException("illegal type: " + b);
                default:
                    value = b & 31;
                    break;
            }
            switch (b >> 5) {
                case 0:
                    break;
                case 1:
                    // Turns the argument n into the negative integer -1 - n.
                    value ^= -1;
                    break;
                case 6:
                    int tag = (int) value;
                    if (tag == value) {
                        switch (tag) {
                            case 2:
                            case 3:
                                BigInteger bi = new BigInteger(decodeCborBytes((int) value, second, new IntRef(secondOffset)));
                                return compareCborBigDecimal(first, firstOffset, new BigDecimal(bi), fail);
                            case 4:
                            case 5:
                                BigDecimal bd = decodeCborBigDecimal((int) value, second, new IntRef(secondOffset));
                                return compareCborBigDecimal(first, firstOffset, bd, fail);
                            default:
                                return fail;
                        }
                    }
                    // Tag numbers beyond int range are stepped over to the tagged item.
                    continue;
                case 7:
                    double da;
                    switch (b & 31) {
                        case 25:
                            da = float16to32((int) value);
                            break;
                        case 26:
                            da = Float.intBitsToFloat((int) value);
                            break;
                        case 27:
                            da = Double.longBitsToDouble(value);
                            break;
                        default:
                            return fail;
                    }
                    // Half and single floats are widened to double first, so all three float sizes
                    // compare through compareCborDouble.
                    return compareCborDouble(first, firstOffset, da, fail);
                default:
                    return fail;
            }
            // Bignum-free integers fall out of the switch here, with value already signed.
            return Long.compare(compareCborLong(first, firstOffset, value, fail), value);
        }
    }
}
