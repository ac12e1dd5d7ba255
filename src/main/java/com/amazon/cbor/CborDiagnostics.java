package com.amazon.cbor;

import com.amazon.cbor.SegmentPool.Segment;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class for converting a Cbor object encoded as a byte[]
 * to and from a diagnostic string reading.
 */
public class CborDiagnostics {
    /**
     * String used by {@link #toDebuggerDiagnosticNotation(byte[])} if
     * the argument is not Cbor data and not valid UTF-8.
     */
    public final static String NOT_CBOR = "<not cbor>";

    /**
     * Converts a Cbor-encoded byte[] to a diagnostic reading suitable for a debugger.  If the byte[] does
     * not contain properly formatted Cbor data but is valid UTF-8, then the UTF-8 string decoding is shown.
     * @param cbor byte[] containing data encoded in the Cbor format.  This can be a Cbor string object or string stream.
     * @return String containing debugger-style diagnostics for the cbor data.
     */
    public static String toDebuggerDiagnosticNotation(final byte[] cbor) {
        try {
            return toDiagnosticNotation(cbor);
        } catch (Exception e) {
            // Any failure while decoding as Cbor, not only an IOException, falls back to showing
            // the bytes as UTF-8 text, or NOT_CBOR when they are not valid UTF-8.
            if (Decoder.verifyUtf8(cbor, 0, cbor.length)) {
                return Decoder.decodeUtf8(cbor); 
            } else {
                return NOT_CBOR;
            }
        }
    }
    
    /**
     * Converts a Cbor-encoded byte[] to a diagnostic reading.
     * @param cbor byte[] containing data encoded in the Cbor format.
     * @return String containing diagnostics for the cbor data.
     * @throws java.io.IOException
     */
    public static String toDiagnosticNotation(final byte[] cbor) throws IOException {
        CborInputStream input = new CborInputStream(cbor);
        StringBuilder s = new StringBuilder();
        // Objects are printed until the stream signals its end, so a byte[] holding several
        // concatenated top-level items prints them space-separated.
        while (true) {
            try {
                printObject(s, input);
            } catch (EndOfStreamException eof) {
                break;
            }
            s.append(" ");
        }
        // Every printed object is followed by a space, so this drops the trailing one. Empty input
        // gives an empty string; when a cut-off first item printed nothing, the delete range
        // becomes -1..0, which throws.
        if (cbor.length > 0) {
            s.delete(s.length() - 1, s.length());
        }

        return s.toString();
    }

    /**
     * Dispatches on the major type, which is the top 3 bits of the initial byte. For example, 0x9f
     * >> 5 = 4 (array) and 0xbf >> 5 = 5 (map).
     */
    private static void printObject(final StringBuilder s, final CborInputStream input) throws IOException {
        int type = input.fieldType();

        // Get information about the next object:
        switch (type >> 5) {
            case 4: {
                printArray(s, input);
                break;
            }

            case 5: {
                printMap(s, input);
                break;
            }

            case 6: {
                // Tag
                int tag = (int) input.getFieldValue();

                // Tags whose content readObject turns into a single number are printed as that
                // number rather than as tag(content).
                switch (tag) {
                    case 2: // positive bignum
                    case 3: // negative bignum
                    case 4:
                    case 5: // decimal fraction / bigfloat
                    {
                        final Object number = input.readObject();
                        s.append(formatCborObject(number, false));
                        break;
                    }

                    default: {
                        s.append(tag);
                        s.append("(");
                        // The tag header is consumed first so that the recursive call sees the
                        // tagged item itself.
                        input.consumeField();
                        printObject(s, input);
                        s.append(")");
                        break;
                    }
                }

                break;
            }

            case 7: {
                // Simple, currently user defined, floating point, break

                // The simple types have 5 bits of info

                int simple = type & 0x1F;

                switch (simple) {
                    case 20: {
                        s.append("false");
                        input.consumeField();
                        break;
                    }

                    case 21: {
                        s.append("true");
                        input.consumeField();
                        break;
                    }

                    case 22: {
                        s.append("null");
                        input.consumeField();
                        break;
                    }

                    case 23: {
                        s.append("undefined");
                        input.consumeField();
                        break;
                    }

                    case 25:
                    case 26:
                    case 27: {
                        // floating point
                        final Object number = input.readObject();
                        s.append(formatCborObject(number, false));
                        break;
                    }

                    case 31:
                        // A break outside an indefinite-length item is no value.
                        throw new CborEncodingException("Unexpected break");

                    default: {
                        s.append("simple(");
                        s.append(input.getFieldValue());
                        s.append(")");
                        input.consumeField();
                        break;
                    }
                }

                break;
            }

            default:
                // 0x5f and 0x7f are the indefinite-length byte string and text string headers.
                // They are printed chunk by chunk in "(_ ...)" form, because readObject would
                // collapse them.
                if (type == 0x5f || type == 0x7f) {
                    printStringStream(s, input);
                } else {
                    // This is any type which we can fall back to readObject
                    // for:
                    final Object obj = input.readObject();
                    s.append(formatCborObject(obj, false));
                }
                break;
        }
    }

    private static void printStringStream(final StringBuilder s, final CborInputStream input) throws IOException {
        s.append("(_ ");
        input.consumeField();
        boolean first = true;

        // 0xff is the break byte that ends an indefinite-length item. The loop consumes it after
        // the last chunk.
        while (input.fieldType() != 0xff) {
            if (!first) {
                s.append(", ");
            }

            printObject(s, input);
            first = false;
        }

        input.consumeField();
        s.append(")");
    }

    private static void printArray(final StringBuilder s, final CborInputStream input) throws IOException {
        int type = input.fieldType();
        final boolean stream = type == 0x9f;
        // -1 marks an indefinite-length array. The loop then ends only on the break byte, never on
        // the count.
        final long size = (stream) ? -1L : input.getFieldValue();

        s.append('[');
        if (stream) { s.append("_ "); }
        input.consumeField();
        int items = 0;
        while (stream || items < size) {
            type = input.fieldType();
            if (stream && type == 0xff) {
                input.consumeField();
                break;
            }
            if (items > 0) { s.append(", "); }
            printObject(s, input);
            items++;
            // This consumeField runs after every element, so printObject has to leave the
            // element's last field current. A mismatch here would skip or repeat a field.
            input.consumeField();
        }
        s.append("]");
    }

    private static void printMap(final StringBuilder s, final CborInputStream input) throws IOException {
        int type = input.fieldType();

        final boolean stream = (type == 0xbf);
        // -1 marks an indefinite-length map. The size of a definite map counts key/value pairs, so
        // each iteration reads two objects.
        final long size = (stream) ? -1L : input.getFieldValue();

        s.append('{');
        if (stream) { s.append("_ "); }
        input.consumeField();
        int items = 0;
        while (stream || items < size) {
            type = input.fieldType();
            if (stream && type == 0xff) {
                input.consumeField();
                break;
            }
            if (items > 0) { s.append(", "); }
            printObject(s, input);
            s.append(": ");
            printObject(s, input);
            items++;
            input.consumeField();
        }
        s.append("}");
    }

    /**
     * isStream only adds the "_ " marker to lists and maps. Every nested call passes false.
     */
    private static String formatCborObject(final Object next, final boolean isStream) {
        if (next == null) {
            return "null";
        }

        if (next instanceof Boolean) {
            return (((Boolean)next).booleanValue()) ? "true" : "false";
        }

        if (next instanceof Long || next instanceof Integer || next instanceof BigInteger) {
            return next.toString();
        }

        if (next instanceof Float || next instanceof Double || next instanceof BigDecimal) {
            return next.toString();
        }

        if (next instanceof String) {
            return '"' + next.toString() + '"';
        }

        if (next instanceof byte[]) {
            return formatByteArray((byte[])next);
        }

        if (next instanceof List) {
            return formatArray(((List<?>)next), isStream);
        }

        if (next instanceof Map) {
            Map<?, ?> map = (Map<?, ?>)next;

            return formatMap(map, isStream);
        }

        return next.toString();
    }

    private static String formatArray(final List<?> next, final boolean isStream) {
        final StringBuilder s = new StringBuilder();
        s.append("[");
        if (isStream) { s.append("_ "); }
        for (Object o : next) {
            s.append(formatCborObject(o, false));
            s.append(", ");
        }
        // Removes the trailing ", " left by the loop. An empty list has none, so "[]" stays
        // intact.
        if (next.size() > 0) {
            s.delete(s.length() - 2, s.length());
        }
        s.append("]");
        return s.toString();
    }

    private static String formatMap(final Map<?, ?> map, final boolean isStream) {
        final StringBuilder s = new StringBuilder();
        s.append("{");
        if (isStream) { s.append("_ "); }
        for (Entry<?, ?> o : map.entrySet()) {
            s.append(formatCborObject(o.getKey(), false));
            s.append(": ");
            s.append(formatCborObject(o.getValue(), false));
            s.append(", ");
        }
        // Same trailing-separator trim as formatArray. An empty map stays "{}".
        if (map.size() > 0) {
            s.delete(s.length() - 2, s.length());
        }
        s.append("}");

        return s.toString();
    }

    private static String formatByteArray(final byte[] next) {
        final StringBuilder s = new StringBuilder();
        final byte[] data = next;

        if (data.length == 0) {
            // Empty bytestring:
            return "h''";
        }

        // A byte string is first tried as embedded Cbor and shown as <...>. Failing that it is
        // shown as bs'...' when it is valid UTF-8, and otherwise as hex, e.g. {0x0a, 0xff} becomes
        // h'0aff'.
        String possibleCbor = null;

        try {
            // This recursion means nested byte strings are themselves decoded, to any depth.
            possibleCbor = toDiagnosticNotation(data);
        } catch (final Exception e) {
            // The data is not CBOR. Fall back to checking if it's UTF-8:
        }

        if (possibleCbor != null) {
            s.append('<');
            s.append(possibleCbor);
            s.append('>');
        } else if (Decoder.verifyUtf8(data, 0, data.length)) {
            s.append("bs'");
            s.append(Decoder.decodeUtf8(data));
            s.append('\'');
        } else {
            s.append("h'");
            for (final byte b : data) {
                s.append(String.format("%02x", b));
            }
            s.append("'");
        }

        return s.toString();
    }

    /**
     * Converts a diagnostic notation string to Cbor and returns the Cbor encoded byte[].  This allows test cases
     * and other development work to manually create byte arrays of Cbor data.
     * <p>
     * Known unsupported functionality:
     * <ul>
     *     <li>b32 and b64 byte string encodings</li>
     *     <li>Escape sequences in string literals</li>
     * </ul>
     * @param diag String to parse for diagnostic notation into Cbor.
     * @return byte[] of Cbor encoded data from input string.
     */
    public static byte[] fromDiagnosticNotation(final String diag) {
        // The argument to SegmentPool is passed through unchanged. All terms are appended to the
        // chain that starts at head, and chainCopy then flattens it into one array.
        final SegmentPool pool = new SegmentPool(100);
        final Segment head = pool.alloc();

        parseDiagnostics(pool, head, diag);
        // Done parsing:
        byte[] cbor = SegmentPool.chainCopy(head, 0);

        return cbor;
    }

    /**
     * Terms are read one after another, so "1 2" yields two concatenated top-level items. A term
     * leaves pos just after itself, and the pos.value++ below then skips one more character, which
     * must be a separator.
     */
    private static Segment parseDiagnostics(final SegmentPool pool, Segment tail, final String diag) {
        IntRef pos = new IntRef(0);

        // Read terms from the string until we've reached the end:
        while (pos.value < diag.length()) {
            char c = diag.charAt(pos.value);

            // Spaces between top-level terms are skipped:
            if (c != ' ') {
                tail = parseTerm(pool, tail, diag, pos);
            }

            pos.value++;
        }
        return tail;
    }

    /**
     * Parses a single Cbor term starting at the specified position.
     * <p>
     * This can be thought of as the top-level dispatcher for parsing code.
     *
     * @param pool pool of segments to append terms into.
     * @param tail tail of segment chain. The returned segment is the final segment of the chain after
     *             parsed elements are appended.
     * @param diag diagnostic notation string including the thing to parse.
     * @param pos position to begin parsing from. The position is updated to just after the parsed term.
     */
    private static Segment parseTerm(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        // Past the end nothing is written, and tail is returned unchanged.
        if (pos.value >= diag.length()) {
            return tail;
        }

        final char c = diag.charAt(pos.value);
        // Dispatch is on the first character only. Anything unmatched, such as true, null or
        // simple(n), goes to parseTokenOrSimple.
        switch (c) {
            ////////////////
            // Digits and other number characters:
            ////////////////
            case '.':
            case '+':
            case '-':
            case 'I':
            case 'N':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return parseNumberOrTag(pool, tail, diag, pos);

            ////////////////
            // Strings
            ////////////////
            case '"':
                // A string literal
                return parseStringLiteral(pool, tail, diag, pos);

            ////////////////
            // Byte Strings (letters)
            ////////////////
            case 'b':
            case 'h':
                return parseByteLiteral(pool, tail, diag, pos);

            ////////////////
            // Arrays
            ////////////////
            case '[':
                return parseArray(pool, tail, diag, pos);

            ////////////////
            // Maps
            ////////////////
            case '{':
                return parseMap(pool, tail, diag, pos);

            ////////////////
            // String streams
            ////////////////
            case '(':
                return parseStringStream(pool, tail, diag, pos);

            ////////////////
            // Embedded Cbor
            ////////////////
            case '<':
                return parseEmbeddedCbor(pool, tail, diag, pos);

            default:
                break;
        }

        return parseTokenOrSimple(pool, tail, diag, pos);
    }

    /**
     * Parses a string literal starting with a double quote character and ending with a double quote character.
     * @param pool The segment pool to allocate segments from
     * @param tail The current tail segment
     * @param diag The diagnostic string to parse
     * @param pos The current position in the diagnostic string
     * @return The new tail segment
     */
    private static Segment parseStringLiteral(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        if (diag.charAt(start) != '"') {
            throw new IllegalArgumentException("String literal does not start with \" at " + start);
        }

        // The scan has no escape handling, so the first " after the opening one ends the literal.
        do {
            if (diag.charAt(++pos.value) != '"') {
                continue;
            } else {
                break;
            }
        } while (pos.value < diag.length());

        // The loop also stops when it runs off the end. charAt throws at that point, before this
        // check is reached.
        if (pos.value >= diag.length()) {
            throw new IllegalArgumentException("Unbalanced \" from " + start);
        }

        final String str = diag.substring(start + 1, pos.value);

        tail = pool.chainAppendCborString(tail, str);

        // Point at the next character:
        pos.value++;

        return tail;
    }

    private static Segment parseNumberOrTag(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        boolean isFloat = false;

        // These might be the start of a tag, but let's assume it's a long until we find otherwise:
        final int start = pos.value;

        // One pass accepts digits, signs, '.' and 'e'. A '(' reached after digits makes the same
        // text a tag number instead, e.g. "24(...)".
        scan: while (pos.value < diag.length()) {
            final char c = diag.charAt(pos.value);

            switch (c) {
                // Falls through on purpose, so the '.' or 'e' is consumed like a digit after
                // isFloat is set.
                case '.':
                case 'e':
                    isFloat = true;
                case '+':
                case '-':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    pos.value++;
                    continue;

                case 'N':
                case 'I':
                    // NaN or Infinity:
                    while (pos.value < diag.length() && Character.isLetter(diag.charAt(pos.value))) {
                        // Consume the letters of the special value
                        pos.value++;
                    }
                    // Covers "NaN", "Infinity" and "-Infinity"; pos stops on the first character
                    // after the letters.
                    final String special = diag.substring(start, pos.value);

                    try {
                        final double n = Double.parseDouble(special);

                        return pool.chainAppendCborDouble(tail, n);
                    } catch (final NumberFormatException e) {
                        // Not a special value; fall through to tag parsing
                    }

                // Reached directly on '(' or by falling through from a failed special value. In
                // the latter case parseLong throws on the letters.
                case '(': {
                    // A tag:
                    String tagStr = diag.substring(start, pos.value);
                    long tag = Long.parseLong(tagStr);

                    // 0xc0 is major type 6 (tag), with the tag number as its argument. The tagged
                    // term is then written right after it.
                    tail = pool.chainAppendCborTypePrefix(tail, 0xc0, tag);

                    final int parenStart = pos.value;
                    pos.value++;

                    eatWhitespace(diag, pos);

                    tail = parseTerm(pool, tail, diag, pos);

                    eatWhitespace(diag, pos);

                    if (pos.value < diag.length()) {
                        if (diag.charAt(pos.value++) == ')') {
                            return tail;
                        }
                    }

                    throw new IllegalArgumentException("Mismatched '(' starting at " + parenStart);
                }

                default:
                    break scan;
            }
        }

        // We're finished reading the number:
        String num = diag.substring(start, pos.value);

        // Only '.' or 'e' makes a float. So "1e5" is a double, while "100000" is an integer.
        if (!isFloat) {
            // If no point or e, then it's an integer:
            try {
                long n = Long.parseLong(num);

                tail = pool.chainAppendCborInteger(tail, n);

                return tail;
            } catch (final NumberFormatException e) {
                // The int is too big; write it as a big number object:
                try {
                    // Values outside the long range, e.g. 18446744073709551615, are written
                    // through the BigInteger overload.
                    BigInteger n = new BigInteger(num);

                    tail = pool.chainAppendCborInteger(tail, n);
                } catch (final NumberFormatException e2) {
                    throw new IllegalArgumentException("Unknown number format at " + start);
                }
            }
        } else {
            try {
                final double n = Double.parseDouble(num);

                tail = pool.chainAppendCborDouble(tail, n);
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Unknown number format at " + start);
            }
        }

        return tail;
    }

    private static Segment parseMap(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value++;

        if (diag.charAt(start) != '{') {
            throw new IllegalArgumentException("Map does not start with { at " + start);
        }

        boolean isStream = false;
        if (diag.charAt(pos.value) == '_') {
            // Stream map:
            isStream = true;
            pos.value++;
        }

        boolean complete = false;
        int terms = 0;

        // Write map elements to the preallocated subchain:
        Segment subhead = pool.alloc();
        Segment subtail = subhead;

        while (pos.value < diag.length()) {
            ///////////////////////////////
            // Look for the end of the map:
            ///////////////////////////////
            eatWhitespace(diag, pos);

            if (diag.charAt(pos.value) == '}') {
                pos.value++;
                complete = true;
                break;
            }

            ///////////////////////////////
            // Not the end, additional terms left to read:
            ///////////////////////////////

            // Read the key:
            subtail = parseTerm(pool, subtail, diag, pos);

            eatWhitespace(diag, pos);

            if (diag.charAt(pos.value) != ':') {
                throw new IllegalArgumentException("Expected ':' at " + pos.value);
            }

            pos.value++;
            eatWhitespace(diag, pos);

            // Read the value:
            subtail = parseTerm(pool, subtail, diag, pos);

            eatWhitespace(diag, pos);

            // At this point, we must be at a comma or final }
            final char c = diag.charAt(pos.value);

            switch (c) {
                case ',':
                    // terms counts key/value pairs, which is what a Cbor map header holds: {1: 2,
                    // 3: 4} gives 2.
                    terms++;
                    pos.value++;
                    continue;

                case '}':
                    terms++;
                    pos.value++;
                    complete = true;
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos.value);
            }
            break;
        }

        if (!complete) {
            throw new IllegalArgumentException("Incomplete map starting at " + start);
        }

        // Map is finished. Time to write the subchain to the primary chain.

        // If the map is streamed, write stream open + stream close, rather than map prefix:
        if (isStream) {
            tail = pool.chainAppendCborMapStreamPrefix(tail);
        } else {
            tail = pool.chainAppendCborMapPrefix(tail, terms);
        }

        // Copy the subchain to the primary chain:
        tail = pool.chainAppend(tail, pool.chainCopyAndRecycle(subhead, 0));

        if (isStream) {
            // Indefinite-length maps must be closed by the 0xff break byte.
            tail = pool.chainAppend(tail, (byte) 0xff);
        }

        return tail;
    }

    private static Segment parseArray(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value++;

        if (diag.charAt(start) != '[') {
            throw new IllegalArgumentException("Array does not start with [ at " + start);
        }

        boolean isStream = false;
        if (diag.charAt(pos.value) == '_') {
            // Stream array:
            isStream = true;
            pos.value++;
        }

        boolean complete = false;
        int terms = 0;

        // Write array elements to the preallocated subchain:
        Segment subhead = pool.alloc();
        Segment subtail = subhead;

        while (pos.value < diag.length()) {
            ///////////////////////////////
            // Look for the end of the array:
            ///////////////////////////////
            eatWhitespace(diag, pos);

            if (diag.charAt(pos.value) == ']') {
                pos.value++;
                complete = true;
                break;
            }

            ///////////////////////////////
            // Not the end, additional terms left to read:
            ///////////////////////////////

            // Read the term into the array:
            subtail = parseTerm(pool, subtail, diag, pos);

            eatWhitespace(diag, pos);

            // At this point, we must be at a comma or final ]
            final char c = diag.charAt(pos.value);

            switch (c) {
                case ',':
                    terms++;
                    pos.value++;
                    continue;

                case ']':
                    terms++;
                    pos.value++;
                    complete = true;
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos.value);
            }
            break;
        }

        if (!complete) {
            throw new IllegalArgumentException("Incomplete array starting at " + start);
        }

        // The array is finished; write it to the primary chain.
        if (isStream) {
            tail = pool.chainAppendCborArrayStreamPrefix(tail);
        } else {
            tail = pool.chainAppendCborArrayPrefix(tail, terms);
        }

        // Copy the subchain to the primary chain:
        tail = pool.chainAppend(tail, pool.chainCopyAndRecycle(subhead, 0));
        if (isStream) {
            tail = pool.chainAppend(tail, (byte) 0xff);
        }

        return tail;
    }


    private static Segment parseTokenOrSimple(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        while (pos.value < diag.length()) {
            final char ci = diag.charAt(pos.value);
            if (ci == '(') {
                // Only "simple(" may be followed by a parenthesis, e.g. "simple(16)".
                if (!"simple".equals(diag.substring(start, pos.value))) {
                    throw new IllegalArgumentException("Expected simple() at " + start);
                }

                final int simpleStart = pos.value;
                do {
                    if (diag.charAt(++pos.value) != ')') {
                        continue;
                    } else {
                        break;
                    }
                } while (pos.value < diag.length());

                if (pos.value >= diag.length()) {
                    throw new IllegalArgumentException("Unbalanced ( from " + start);
                }

                String simple = diag.substring(simpleStart + 1, pos.value);
                final int value = Integer.parseInt(simple);
                // The value is cast to a byte, so numbers above 255 wrap around, e.g. 256 becomes
                // 0.
                pos.value++;
                return pool.chainAppendCborSimple(tail, (byte) value);
            } else if (Character.isLetter(ci) && Character.isLowerCase(ci)) {
                pos.value++;
            } else {
                break;
            }
        }

        // Done scanning for simple until space or non-lowercase letter character
        final String token = diag.substring(start, pos.value);

        // These are the one-byte encodings of major type 7 with additional info 20..23, i.e. 0xe0
        // | 20 = 0xf4.
        int type;
        switch (token) {
        case "false":
            type = 0xf4;
            break;
        case "true":
            type = 0xf5;
            break;
        case "null":
            type = 0xf6;
            break;
        case "undefined":
            type = 0xf7;
            break;
        default:
            throw new IllegalArgumentException("Unrecognized token '" + token + "' at " + start);
        }

        tail = pool.chainAppend(tail, (byte)type);

        return tail;
    }

    /**
     * Parses a byte string literal of the form "h'...'" or "bs'...'".
     * The forms "b32'...'" and "b64'...'" are recognized but rejected as unsupported.
     * @param pool The segment pool to allocate segments from
     * @param tail The current tail segment
     * @param diag The diagnostic string to parse
     * @param pos The current position in the diagnostic string
     * @return The new tail segment
     */
    private static Segment parseByteLiteral(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        switch (diag.charAt(start)) {
            case 'b':
                return parseByteLiteralBytes(pool, tail, diag, pos);
            case 'h':
                return parseByteLiteralHex(pool, tail, diag, pos);
            default:
                throw new IllegalArgumentException("Byte literal does not begin with b or h starting at " + start);
        }
    }

    private static Segment parseByteLiteralBytes(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        if (start + 3 >= diag.length()) {
            throw new IllegalArgumentException("Unexpected end of literal");
        }

        if (diag.charAt(start) != 'b') {
            throw new IllegalArgumentException("Byte literal does not begin with b at " + start);
        }

        int q = start;

        // q ends one past the first quote, so the prefix before the quote, e.g. "bs", names the
        // encoding.
        do {
            if (diag.charAt(q++) == '\'') {
                break;
            }
            if (q >= diag.length()) {
                throw new IllegalArgumentException("Unknown byte encoding starting at " + start);
            }
        } while (true);

        String encoding = diag.substring(start, q - 1);

        switch (encoding) {
            case "bs":
                return parseByteLiteralByteString(pool, tail, diag, pos);
            case "b32":
                throw new IllegalArgumentException("b32 encoding is not supported.");
            case "b64":
                throw new IllegalArgumentException("b64 encoding is not supported.");
            default:
                throw new IllegalArgumentException("Unknown encoding '" + encoding + "'.");
        }
    }

    private static Segment parseByteLiteralByteString(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        if (start + 3 >= diag.length()) {
            throw new IllegalArgumentException("Unexpected end of literal");
        }

        if (diag.charAt(start) != 'b' || diag.charAt(start + 1) != 's' || diag.charAt(start + 2) != '\'') {
            throw new IllegalArgumentException("Byte string literal does not begin with bs' at " + start);
        }

        // pos now sits on the quote, and the pre-increment in the loop starts the scan just inside
        // the literal.
        pos.value += 2;

        do {
            if (diag.charAt(++pos.value) != '\'') {
                continue;
            } else {
                break;
            }
        } while (pos.value < diag.length());

        if (pos.value >= diag.length()) {
            throw new IllegalArgumentException("Unbalanced ' from " + start);
        }

        final String bytestr = diag.substring(start + 3, pos.value);

        // The text is taken verbatim as UTF-8, so bs'abc' gives the bytes 61 62 63.
        final byte[] bytes = Encoder.encodeUtf8(bytestr);

        tail = pool.chainAppendCborBytes(tail, bytes);

        pos.value++;

        return tail;
    }

    private static Segment parseByteLiteralHex(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        if (start + 2 >= diag.length()) {
            throw new IllegalArgumentException("Unexpected end of literal");
        }

        if (diag.charAt(start) != 'h' || diag.charAt(start + 1) != '\'') {
            throw new IllegalArgumentException("Byte literal does not begin with h' at " + start);
        }

        // Moves to the opening quote. The loop's pre-increment then skips past it.
        pos.value++;

        do {
            if (diag.charAt(++pos.value) != '\'') {
                continue;
            } else {
                break;
            }
        } while (pos.value < diag.length());

        if (pos.value >= diag.length()) {
            throw new IllegalArgumentException("Unbalanced ' from " + start);
        }

        final String bytestr = diag.substring(start + 2, pos.value);

        // Two hex digits per byte, e.g. "0aff" gives {0x0a, 0xff}. An odd trailing digit is
        // ignored.
        final byte[] bytes = parseRawBytes(bytestr, 0);
        tail = pool.chainAppendCborBytes(tail, bytes);

        // Point at the next character:
        pos.value++;

        return tail;
    }

    private static Segment parseStringStream(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value;

        if (start + 2 >= diag.length()) {
            throw new IllegalArgumentException("Unexpected end of stream");
        }

        if (diag.charAt(start) != '(' || diag.charAt(start + 1) != '_') {
            throw new IllegalArgumentException("String stream does not start with (_ at " + start);
        }

        boolean complete = false;
        boolean started = false;
        // All chunks must share the type of the first chunk, since a Cbor indefinite string is
        // either all text or all bytes.
        boolean strings = true;

        pos.value += 2;

        // Write stream chunks to the preallocated subchain:
        Segment subhead = pool.alloc();
        Segment subtail = subhead;

        while (pos.value < diag.length()) {
            ///////////////////////////////
            // Look for the end of the stream:
            ///////////////////////////////
            eatWhitespace(diag, pos);

            char c = diag.charAt(pos.value);
            if (c == ')') {
                pos.value++;
                complete = true;
                break;
            }

            if (c != 'h' && c != '"') {
                throw new IllegalArgumentException("String streams can only contain byte (h'...') or string (\"...\") literals");
            } else if (!started) {
                strings = diag.charAt(pos.value) == '\"';
                started = true;
            } else {
                if (strings && c != '"') {
                    throw new IllegalArgumentException("Cannot mix string types in string streams (got byte, expected string)");
                } else if (!strings && c != 'h') {
                    throw new IllegalArgumentException("Cannot mix string types in string streams (got string, expected byte)");
                }
            }

            ///////////////////////////////
            // Not the end, additional terms left to read:
            ///////////////////////////////

            // Read the chunk into the stream:
            subtail = parseTerm(pool, subtail, diag, pos);

            eatWhitespace(diag, pos);

            // At this point, we must be at a comma or final )
            c = diag.charAt(pos.value);

            switch (c) {
                case ',':
                    pos.value++;
                    continue;

                case ')':
                    pos.value++;
                    complete = true;
                    break;

                default:
                    throw new IllegalArgumentException("Unexpected '" + c + "' at " + pos.value);
            }
            break;
        }

        if (!complete) {
            throw new IllegalArgumentException("Incomplete string stream starting at " + start);
        }

        // The stream is finished; write it to the primary chain with the matching stream prefix:
        if (strings) {
            tail = pool.chainAppendCborStringStreamPrefix(tail);
        } else {
            tail = pool.chainAppendCborBytesStreamPrefix(tail);
        }

        // Copy the subchain to the primary chain:
        tail = pool.chainAppend(tail, pool.chainCopyAndRecycle(subhead, 0));
        // The break byte that terminates the indefinite-length string.
        tail = pool.chainAppend(tail, (byte) 0xff);

        return tail;
    }

    private static Segment parseEmbeddedCbor(final SegmentPool pool, Segment tail, final String diag, final IntRef pos) {
        final int start = pos.value++;

        if (diag.charAt(start) != '<') {
            throw new IllegalArgumentException("Embedded CBOR does not start with < at " + start);
        }

        boolean complete = false;

        // Write embedded terms to the preallocated subchain:
        Segment subhead = pool.alloc();
        Segment subtail = subhead;

        // No separator is needed between terms here, so <1 2> embeds the two items back to back.
        while (pos.value < diag.length()) {
            ///////////////////////////////
            // Look for the end of the embedded CBOR:
            ///////////////////////////////
            eatWhitespace(diag, pos);

            if (diag.charAt(pos.value) == '>') {
                pos.value++;
                complete = true;
                break;
            }

            ///////////////////////////////
            // Not the end, additional terms left to read:
            ///////////////////////////////

            // Read the term into the embedded CBOR:
            subtail = parseTerm(pool, subtail, diag, pos);

            eatWhitespace(diag, pos);

            // Stop if we are at the closing >
            final char c = diag.charAt(pos.value);

            if (c == '>') {
                pos.value++;
                complete = true;
                break;
            }
        }

        if (!complete) {
            throw new IllegalArgumentException("Incomplete embedded CBOR starting at " + start);
        }

        // Embedded CBOR is finished. Time to write the subchain to the primary chain.
        tail = pool.chainAppendCborBytes(tail, pool.chainCopyAndRecycle(subhead, 0));

        return tail;
    }

    /**
     * Only spaces count as whitespace. At the end of the string charAt throws rather than
     * stopping.
     */
    private static void eatWhitespace(final String diag, final IntRef pos) {
        int i = pos.value;
        while (true) {
            final char c = diag.charAt(i);
            if (c != ' ') {
                break;
            }

            i = ++pos.value;
        }
    }

    /**
     * offset skips leading characters. The byte count is (length - offset) / 2, e.g. "abcd" with
     * offset 0 gives 2 bytes.
     */
    static byte[] parseRawBytes(final String str, final int offset) {
        final byte[] bytes = new byte[(str.length() - offset) / 2];

        for (int i = 0, j = offset; i < bytes.length; j += 2) {
            final int b = Integer.parseInt(str.substring(j, j + 2), 16);
            bytes[i++] = (byte) b;
        }

        return bytes;
    }
}
