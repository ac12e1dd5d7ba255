/*
 * Turns DynamoDB request parts into the CBOR bytes sent to DAX: expression strings, key
 * attributes, non-key item attributes and single AttributeValues. Expression encoders first check
 * placeholder names, then hand the work to CborSExprGenerator. The key and attribute encoders
 * write into a chain of pool segments. Every chainAppend call may move to a new segment and
 * returns the one to continue from, so each caller must keep writing into the returned segment. A
 * second attribute path writes to a DaxCborOutputStream instead. Projection helpers map each
 * comma-separated projection term's position to its parsed DocumentPath.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.Encoder;
import com.amazon.cbor.SegmentPool;
import com.amazon.dax.bits.DaxCborOutputStream;
import com.amazon.dax.bits.LexDecimal;
import com.amazon.dax.bits.expr.CborSExprGenerator;
import com.amazon.dax.bits.expr.ExpressionType;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds only static methods and no state, so the methods can be called from any thread on separate
 * inputs.
 */
public final class AttributeValueEncoder {


    /**
     * Encodes all five expression kinds in one call and returns the encoded bytes per
     * ExpressionType. Names are given as strings but must be converted to AttributeValues first,
     * because the generator takes both maps in that form.
     */
    public static Map<ExpressionType, byte[]> encodeExpressions(String condExpr, String keyCondExpr, String filterExpr,
                                                                String updateExpr, String projExpr,
                                                                Map<String, String> eAttrStrs,
                                                                Map<String, AttributeValue> eAttrVals) {
        // A null names map becomes an empty map directly instead of going through the conversion.
        Map<String, AttributeValue> eAttrNames = (eAttrStrs == null) ?
                                Collections.<String,AttributeValue>emptyMap() :
                                CborSExprGenerator.convertExpressionAttributeNames(eAttrStrs);
        eAttrVals = (eAttrVals == null) ? Collections.<String,AttributeValue>emptyMap() : eAttrVals;
        // The placeholders are checked before any encoding, so a malformed key such as "v1" fails
        // with a validation error. It does not reach the expression parser. The original eAttrStrs
        // is passed, and a null map is simply skipped by the check.
        checkValidExprParamNames(eAttrStrs, eAttrVals);
        return CborSExprGenerator.encodeExpressions(condExpr, keyCondExpr, filterExpr, updateExpr, projExpr,
                                                           eAttrNames, eAttrVals);
    }

    /**
     * A null or empty expression returns null rather than empty bytes. Callers can then leave the
     * condition out of the request.
     */
    public static byte[] encodeConditionalExp(String condExp, Map<String, String> eAttrStrs,
                                              Map<String, AttributeValue> eAttrVals) {
        if (condExp == null || condExp.isEmpty()) {
            return null;
        }
        eAttrStrs = (eAttrStrs == null) ? Collections.<String,String>emptyMap() : eAttrStrs;
        eAttrVals = (eAttrVals == null) ? Collections.<String,AttributeValue>emptyMap() : eAttrVals;
        checkValidExprParamNames(eAttrStrs, eAttrVals);
        return CborSExprGenerator.encodeConditionalExprWithStringAttrNames(condExp, eAttrStrs, eAttrVals);
    }

    /**
     * Reads the condition expression and both placeholder maps from the info object, then applies
     * the same null and validation rules as the method above.
     */
    public static byte[] encodeConditionalExp(DynamoDBExpressionInfo info) {
        return encodeConditionalExp(info.getConditionExpression(), info.getExpressionAttributeNames(), info.getExpressionAttributeValues());
    }

    /**
     * A projection uses only name placeholders. Null is passed for values, so only the '#' rule is
     * checked.
     */
    public static byte[] encodeProjection(String projExp, Map<String, String> eAttrStrs) {
        if (projExp == null || projExp.isEmpty()) {
            return null;
        }
        eAttrStrs = (eAttrStrs == null) ? Collections.<String,String>emptyMap() : eAttrStrs;
        checkValidExprParamNames(eAttrStrs, null);
        return CborSExprGenerator.encodeProjectionExpression(projExp, eAttrStrs);
    }
    
    /**
     * Follows the same pattern as the condition encoder: returns null on a missing expression,
     * replaces null maps with empty ones and validates before encoding.
     */
    public static byte[] encodeUpdateExpression(String updateExp, Map<String, String> eAttrStrs,
                                                Map<String, AttributeValue> eAttrVals) {
        if (updateExp == null || updateExp.isEmpty()) {
            return null;
        }
        eAttrStrs = (eAttrStrs == null) ? Collections.<String,String>emptyMap() : eAttrStrs;
        eAttrVals = (eAttrVals == null) ? Collections.<String,AttributeValue>emptyMap() : eAttrVals;
        checkValidExprParamNames(eAttrStrs, eAttrVals);
        return CborSExprGenerator.encodeUpdateExpression(updateExp, eAttrStrs, eAttrVals);
            
    }
    
    /**
     * Writes the given attributes as one CBOR map and returns the segment holding its end. A null
     * attrs map yields an empty map. A null value throws IllegalArgumentException, not a
     * validation exception.
     */
    public static SegmentPool.Segment encodeCompoundKey(com.amazon.dax.bits.SegmentPool pool, SegmentPool.Segment segment,
                                                           Map<String, AttributeValue> attrs) throws IOException {
        // An indefinite-length map prefix is used, so the entry count is not needed up front. The
        // break byte written after the loop closes the map.
        segment = pool.chainAppendCborMapStreamPrefix(segment);
        if (attrs != null) {
            for (Map.Entry<String, AttributeValue> key : attrs.entrySet()) {
                segment = pool.chainAppendCborString(segment, key.getKey());
                if (key.getValue() == null) {
                    throw new IllegalArgumentException("Not enough fields to construct compound key");
                }
                segment = encodeAttributeValue(pool, segment, key.getValue());
            }
        }
        segment = pool.chainAppendCborStreamBreak(segment);

        return segment;
    }

    /**
     * Adds a count check before encodeKey: the item must hold exactly as many attributes as there
     * are key definitions. For example, a hash-plus-range table given a three-attribute item is
     * rejected, even if both keys are present.
     */
    protected static SegmentPool.Segment validateAndEncodeKey(com.amazon.dax.bits.SegmentPool pool, SegmentPool.Segment segment,
                                     Map<String, AttributeValue> item, List<AttributeDefinition> keys) throws IOException {
        if (item == null) {
            throw ExceptionTranslator.createValidationException("Value null at 'item' failed to satisfy constraint:"
                                                                + " Member must not be null");
        }

        int itemSize = item.size();
        if (itemSize != keys.size()) {
            throw ExceptionTranslator.createValidationException("The number of conditions on the keys is invalid");
        }

        return encodeKey(pool, segment, item, keys);
    }

    /**
     * Encodes the key values named in keys, taking the hash key first and the range key second.
     * Each key's value must match its declared type. A missing attribute or a missing typed field
     * raises the same "not given a value" validation error. keys must be non-empty. Any size other
     * than 2 takes the single-key branch, which reads only keys.get(0).
     */
    public static SegmentPool.Segment encodeKey(com.amazon.dax.bits.SegmentPool pool, SegmentPool.Segment segment,
                              Map<String, AttributeValue> item, List<AttributeDefinition> keys) throws IOException {
        if (item == null) {
            throw ExceptionTranslator.createValidationException("Cannot have null item");
        }

        AttributeDefinition ad = keys.get(0);
        AttributeValue av = item.get(ad.getAttributeName());
        if (av == null) {
            throw ExceptionTranslator.createValidationException("One of the required keys was not given a value");
        }

        // With a composite key, the hash value is written as a full CBOR item and the range value
        // as bare bytes with no CBOR header.
        if (keys.size() == 2) {
            switch (ad.getAttributeType()) {
                case "S":
                    String s = av.getS();
                    if (s == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    segment = pool.chainAppendCborString(segment, s);
                    break;
                case "B":
                    ByteBuffer b = av.getB();
                    if (b == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    segment = pool.chainAppendCborBinary(segment, b);
                    break;
                case "N":
                    String n = av.getN();
                    if (n == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    try {
                        segment = pool.chainAppendCborNumberString(segment, n);
                    } catch (NumberFormatException e) {
                        throw ExceptionTranslator.createValidationException("A value provided cannot be converted into " +
                                                                            "a number");
                    }
                    break;
                // An unknown attribute type is a programming or schema error, so it throws
                // IllegalArgumentException rather than a validation exception.
                default: throw new IllegalArgumentException("Unsupported KeyType encountered in Hash Attribute: " + ad);
            }

            // The range key is looked up and checked the same way as the hash key.
            ad = keys.get(1);
            av = item.get(ad.getAttributeName());
            if (av == null) {
                throw ExceptionTranslator.createValidationException("One of the required keys was not given a value");
            }
            switch (ad.getAttributeType()) {
                case "S":
                    String s = av.getS();
                    if (s == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    // Only the raw UTF-8 bytes are appended. For example, "ab" adds two bytes,
                    // with no CBOR string prefix.
                    segment = pool.chainAppend(segment, Encoder.encodeUtf8(s));
                    break;
                case "B":
                    ByteBuffer b = av.getB();
                    if (b == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    // The binary range value is appended as its raw bytes.
                    segment = pool.chainAppend(segment, b);
                    break;
                case "N":
                    String n = av.getN();
                    if (n == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    try {
                        // Numbers are written in the LexDecimal form. A malformed string such as
                        // "1x" makes the BigDecimal constructor throw NumberFormatException, which
                        // is turned into a validation error.
                        segment = pool.chainAppend(segment, LexDecimal.encode(new BigDecimal(n), 0));
                    } catch (NumberFormatException e) {
                        throw ExceptionTranslator.createValidationException("A value provided cannot be converted into" +
                                                                            " a number");
                    }
                    break;
                default: throw new IllegalArgumentException("Unsupported KeyType encountered in Range Attribute: " + ad);
            }
        }
        else {
            switch (ad.getAttributeType()) {
                case "S":
                    String s = av.getS();
                    if (s == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    segment = pool.chainAppend(segment, Encoder.encodeUtf8(s));
                    break;
                case "B":
                    ByteBuffer b = av.getB();
                    if (b == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    segment = pool.chainAppend(segment, b);
                    break;
                case "N":
                    String n = av.getN();
                    if (n == null) {
                        throw ExceptionTranslator.createValidationException("One of the required keys was not given a " +
                                                                            "value");
                    }
                    try {
                        segment = pool.chainAppendCborNumberString(segment, n);
                    } catch (NumberFormatException e) {
                        throw ExceptionTranslator.createValidationException("A value provided cannot be converted into " +
                                                                            "a number");
                    }
                    break;
                default: throw new IllegalArgumentException("Unsupported KeyType encountered in Hash Attribute: " + ad);
            }
        }
        return segment;
    }

    /**
     * Writes the values of the non-key attributes to the stream in the map's iteration order,
     * without their names. It returns the names in that same order so the caller can pair each
     * name with its value. keys is a List, so each lookup is a linear scan.
     */
    public static List<String> encodeAttributes(Map<String, AttributeValue> attrs, List<String> keys,
                                                DaxCborOutputStream out) throws IOException {
        List<String> attrNames = new ArrayList<>(attrs.size());
        for (Map.Entry<String, AttributeValue> e : attrs.entrySet()) {
            if (keys.contains(e.getKey())) {
                continue;
            }
            attrNames.add(e.getKey());
            encodeAttributeValue(out, e.getValue());
        }
        return attrNames;
    }
    
    /**
     * The first non-null field wins in the order S, N, B, SS, NS, BS, M, L, NULL, BOOL. If no
     * field is set, nothing is written. Maps and lists recurse with a definite-length header taken
     * from their size.
     */
    static void encodeAttributeValue(DaxCborOutputStream output, AttributeValue value) throws IOException {
        if (value.getS() != null) {
            output.writeString(value.getS());
        } else if (value.getN() != null) {
            output.writeNumber(value.getN());
        } else if (value.getB() != null) {
            output.writeBinary(value.getB());
        } else if (value.getSS() != null) {
            output.writeStringSet(value.getSS());
        } else if (value.getNS() != null) {
            output.writeNumberSet(value.getNS());
        } else if (value.getBS() != null) {
            output.writeBinarySet(value.getBS());
        } else if (value.getM() != null) {
            output.writeMapHeader(value.getM().size());
            for (Map.Entry<String, AttributeValue> e : value.getM().entrySet()) {
                output.writeString(e.getKey());
                encodeAttributeValue(output, e.getValue());
            }
        } else if (value.getL() != null) {
            output.writeArrayHeader(value.getL().size());
            for (AttributeValue av : value.getL()) {
                encodeAttributeValue(output, av);
            }
        } else if (value.isNULL() != null) {
            output.writeNull();
        } else if (value.isBOOL() != null) {
            output.writeBoolean(value.isBOOL());
        }
    }

    /**
     * Writes the non-key attribute values sorted by name, then fills a reserved header with the
     * numeric id that the cache gives for that ordered name list. The returned int is whatever
     * Encoder.prependCborInteger reports for that header.
     */
    public static int encodeAttributes(Map<String, AttributeValue> attrs, List<AttributeDefinition> keys,
                                       SimpleCache<List<String>, Long> cache, com.amazon.dax.bits.SegmentPool pool,
                                       SegmentPool.Segment segment)
            throws IOException {
        // Key names go into a set so that each attribute check is a constant-time lookup.
        HashSet<String> keySet = new HashSet<>();
        for(AttributeDefinition ad : keys) {
            keySet.add(ad.getAttributeName());
        }
        // Sorting by name makes the name list, and with it the cache lookup, the same for equal
        // attribute sets whatever the input map's order. A TreeMap with natural ordering rejects a
        // null attribute name with a NullPointerException.
        TreeMap<String, AttributeValue> sortedAttrs = new TreeMap<String, AttributeValue>(attrs);

        List<String> attrNames = new ArrayList<>(attrs.size());
        // Reserves 9 bytes, the largest CBOR unsigned integer (one initial byte plus eight bytes).
        // The id is only known after all values are written, so space is held ahead of them. For
        // example, id 5 needs one of these bytes and id 1000 needs three.
        SegmentPool.Segment headSegment = pool.chainRequire(segment, 9);
        headSegment.mEnd += 9;
        // offset marks the end of the reserved gap, where the values begin. The id is written
        // backwards from here.
        int offset = headSegment.mEnd;
        for (Map.Entry<String, AttributeValue> e : sortedAttrs.entrySet()) {
            String attrName = e.getKey();
            if (keySet.contains(attrName)) {
                continue;
            }
            attrNames.add(attrName);
            AttributeValue val = e.getValue();
            // A null value is rejected only after its name was added. The exception still stops
            // the whole encode, so the partial list is never used.
            if(e.getValue() == null) {
                throw ExceptionTranslator.createValidationException("The supplied Item contains a null "
                                                                   + "AttributeValue: " + attrName + " is null");
            }
            segment = encodeAttributeValue(pool, segment, val);
        }
        // Looks up the id for this exact ordered list of names. A different order or set gives a
        // different list key.
        Long attrListId = cache.get(attrNames);

        return Encoder.prependCborInteger(headSegment.mBytes, offset, attrListId);
    }

    /**
     * Differs from the stream version in three ways: it validates, it rejects empty sets, and it
     * throws when no field is set at all. Each branch returns the segment where writing must
     * continue. Maps and lists use definite-length prefixes and recurse into every element.
     */
    public static SegmentPool.Segment encodeAttributeValue(com.amazon.dax.bits.SegmentPool pool, SegmentPool.Segment segment,
                                          AttributeValue value) {

        if (value.getS() != null) {
            return pool.chainAppendCborString(segment, value.getS());
        }
        if (value.getN() != null) {
            // The number string is parsed while being encoded, so a malformed value such as "abc"
            // surfaces as a NumberFormatException, reported as a validation error.
            try {
                return pool.chainAppendCborNumberString(segment, value.getN());
            } catch (NumberFormatException e) {
                throw ExceptionTranslator.createValidationException("A value provided cannot be converted into a " +
                                                                    "number");
            }
        }
        if (value.getB() != null) {
            return pool.chainAppendCborBinary(segment, value.getB());
        }
        if (value.getSS() != null) {
            // Empty sets are rejected here, so an empty string set never reaches the pool encoder.
            // The number and binary set checks below follow the same rule.
            if(value.getSS().isEmpty()) {
                throw ExceptionTranslator.createValidationException("Supplied AttributeValue is empty, must contain "
                                                                    + "exactly one of the supported datatypes");
            }
            return pool.chainAppendCborStringSet(segment, value.getSS());
        }
        if (value.getNS() != null) {
            if(value.getNS().isEmpty()) {
                throw ExceptionTranslator.createValidationException("Supplied AttributeValue is empty, must contain "
                                                                    + "exactly one of the supported datatypes");
            }
            return pool.chainAppendCborNumberSet(segment, value.getNS());
        }
        if (value.getBS() != null) {
            if(value.getBS().isEmpty()) {
                throw ExceptionTranslator.createValidationException("Supplied AttributeValue is empty, must contain "
                                                                    + "exactly one of the supported datatypes");
            }
            return pool.chainAppendCborBinarySet(segment, value.getBS());
        }
        if (value.getM() != null) {
            // The map prefix carries the entry count, and each key is written as a CBOR string
            // just before its value.
            segment = pool.chainAppendCborMapPrefix(segment, value.getM().size());
            for (Map.Entry<String, AttributeValue> e : value.getM().entrySet()) {
                segment = pool.chainAppendCborString(segment, e.getKey());
                segment = encodeAttributeValue(pool, segment, e.getValue());
            }
            return segment;
        } 
        if (value.getL() != null) {
            // The array prefix carries the element count taken from the list size.
            segment = pool.chainAppendCborArrayPrefix(segment, value.getL().size());
            for (AttributeValue av : value.getL()) {
                segment = encodeAttributeValue(pool, segment, av);
            }
            return segment;
        }
        if (value.isNULL() != null) {
            // Single-byte CBOR simple values: 0xF6 is null, 0xF5 true, 0xF4 false.
            return pool.chainAppend(segment, (byte) 0xF6);
        }
        // isBOOL is a Boolean object. A non-null value selects true or false, and the unboxing is
        // safe because of the null check.
        if (value.isBOOL() != null) {
            if (value.isBOOL()) {
                return pool.chainAppend(segment, (byte) 0xF5);
            } else {
                return pool.chainAppend(segment, (byte) 0xF4);
            }
        }
        // Reached only when every field is null. The message includes the value's text to help
        // find the bad attribute.
        throw ExceptionTranslator.createValidationException("Supplied AttributeValue is empty, must contain exactly "
                                                            + "one of the supported datatypes" + value.toString());
    }
    /**
     * Checks placeholder keys against their prefixes: ':' for values and '#' for names. A null map
     * is skipped, so callers may pass null for a part they do not use.
     */
    private static void checkValidExprParamNames(Map<String,String> eAttrNames, Map<String,AttributeValue> eAttrVals) {
        if (eAttrVals != null) {
            checkExprParams(eAttrVals.keySet(), true);
        }
        if (eAttrNames != null) {
            checkExprParams(eAttrNames.keySet(), false);
        }
    }
    /**
     * A key passes only if it has at least two characters, starts with the prefix and continues
     * with ASCII letters, digits or underscores. For example, ":v_1" and "#n" pass, while ":",
     * "v1" and "#a-b" are rejected.
     */
    private static void checkExprParams(Set<String> keyNames, boolean isExprAttrVals) {
        char prefix = isExprAttrVals  ? ':' : '#';
        if(keyNames != null) {
            for (String s : keyNames) {
                int i = 0;
                // The i++ in the condition leaves i at 1 after the prefix check, so the loop below
                // starts just after the prefix. If the length check fails first, the key is
                // rejected before charAt is called.
                if (s.length() <= 1 || s.charAt(i++) != prefix) {
                    if (isExprAttrVals) {
                        throw ExceptionTranslator.createValidationException("ExpressionAttributeValues contains invalid key: \"" + s + "\"");
                    } else {
                        throw ExceptionTranslator.createValidationException("ExpressionAttributeNames contains invalid key: \"" + s + "\"");

                    }
                }
                for (; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
                        if (isExprAttrVals) {
                            throw ExceptionTranslator.createValidationException("ExpressionAttributeValues contains invalid key: \"" + s + "\"");
                        } else {
                            throw ExceptionTranslator.createValidationException("ExpressionAttributeNames contains invalid key: \"" + s + "\"");

                        }
                    }
                }
            }
        }
    }

    /**
     * A null expression returns null rather than an empty map. Otherwise a new map is filled by
     * the overload below.
     */
    public static Map<Integer, DocumentPath> prepareProjection(String expression, Map<String,String> attributeNames) {
        if (expression == null) {
            return null;
        }
        Map<Integer,DocumentPath> ords = new HashMap<>();
        prepareProjection(expression, attributeNames, ords);
        return ords;
    }

    /**
     * Takes the projection expression and the names map from the info object.
     */
    public static Map<Integer, DocumentPath> prepareProjection(DynamoDBExpressionInfo info) {
        return prepareProjection(info.getProjectionExpression(), info.getExpressionAttributeNames());
    }

    /**
     * Splits the expression on commas and maps each term's zero-based position to its trimmed,
     * parsed path. For example, "a, #n.b" gives 0 to a and 1 to #n.b, resolved through
     * attributeNames. Entries already in ords at the same positions are overwritten.
     */
    public static void prepareProjection(String expression, Map<String,String> attributeNames, Map<Integer,DocumentPath> ords) {
        if (expression == null) {
            return;
        }
        String[] projectionTerms = expression.split(",");
        for (int i = 0; i < projectionTerms.length; i++) {
            ords.put(i,DocumentPath.from(projectionTerms[i].trim(), attributeNames));
        }
    }
}
