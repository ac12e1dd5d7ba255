/*
 * Tests DynamoDBV1Converter, which turns the legacy request fields into expression strings with
 * #nN name and :vN value placeholders. The legacy fields are AttributesToGet, ScanFilter,
 * QueryFilter, KeyConditions, Expected and AttributeUpdates. Each conversion goes through
 * encoded(), which also passes the result to AttributeValueEncoder.encodeExpressions, so a string
 * the encoder refuses fails the test too. Placeholders are numbered in the order the converter
 * visits fields and map entries, so the insertion-ordered maps from typed() fix every expected
 * number. Bad operators, argument counts and Expected combinations must raise
 * AmazonServiceException.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.bits.expr.ExpressionType;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DynamoDBV1ConverterTest {
    private static final AttributeValue ONE = new AttributeValue().withN("1");
    private static final AttributeValue TWO = new AttributeValue().withN("2");
    private static final AttributeValue X = new AttributeValue().withS("x");

    /**
     * An empty argument list becomes null, so NULL and NOT_NULL conditions are built with no
     * AttributeValueList at all.
     */
    private static Condition cond(String op, AttributeValue... args) {
        return new Condition().withComparisonOperator(op).withAttributeValueList(args.length == 0 ? null : List.of(args));
    }

    /**
     * Arguments alternate key, value. The LinkedHashMap keeps that order, which fixes the order in
     * which the converter numbers placeholders. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> typed(Object... kv) {
        // The double cast reuses map() for any value type; it is unchecked, so callers must pass
        // values of type V.
        return (Map<String, V>) (Map<String, ?>) map(kv);
    }

    /** Converts, and checks that the encoder takes each expression the conversion produced. */
    private static DynamoDBExpressionInfo encoded(DynamoDBExpressionInfo i) {
        // x is read by ExpressionType ordinal, so its order must match the declaration order of
        // that enum.
        String[] x = {i.getConditionExpression(), i.getKeyConditionExpression(), i.getFilterExpression(),
            i.getUpdateExpression(), i.getProjectionExpression()};
        Map<ExpressionType, byte[]> e = AttributeValueEncoder.encodeExpressions(x[0], x[1], x[2], x[3], x[4],
                i.getExpressionAttributeNames(), i.getExpressionAttributeValues());
        for (ExpressionType t : ExpressionType.values()) {
            // An encoded entry must exist exactly when the conversion produced that expression, so
            // no expression is dropped or invented along the way.
            assertEquals(x[t.ordinal()] != null, e.get(t) != null, t.name());
        }
        return i;
    }

    @Test
    void attributesToGetBecomeAProjection() {
        // A dotted name, a function name and a name with a space all become placeholders, so the
        // projection never holds a raw attribute name.
        GetItemRequest get = new GetItemRequest().withAttributesToGet(List.of("a.b", "size", "two words"));
        assertTrue(DynamoDBV1Converter.isV1Request(get));
        // A request that already uses a projection expression is not treated as V1.
        assertFalse(DynamoDBV1Converter.isV1Request(new GetItemRequest().withProjectionExpression("a")));
        DynamoDBExpressionInfo info = encoded(DynamoDBV1Converter.convertV1RequestToV2(get));
        assertEquals("#n0, #n1, #n2", info.getProjectionExpression());
        assertEquals(map("#n0", "a.b", "#n1", "size", "#n2", "two words"), info.getExpressionAttributeNames());
        assertNull(info.getExpressionAttributeValues());

        info = encoded(DynamoDBV1Converter.convertV1RequestToV2(new KeysAndAttributes().withAttributesToGet(List.of("k"))));
        assertEquals("#n0", info.getProjectionExpression());
        // An empty AttributesToGet gives no projection at all rather than an empty one.
        info = DynamoDBV1Converter.convertV1RequestToV2(new ScanRequest().withAttributesToGet(List.of()));
        assertNull(info.getProjectionExpression());

        // KeyConditions next to a filter expression: its placeholders are kept, new ones avoid them
        QueryRequest query = new QueryRequest().withKeyConditions(typed("id", cond("EQ", ONE)))
                .withAttributesToGet(List.of("p")).withFilterExpression("#n1 > :v0")
                .withExpressionAttributeNames(typed("#n1", "f")).withExpressionAttributeValues(typed(":v0", TWO));
        // New placeholders begin after the request's own. The key condition takes #n2 and :v1 and
        // the projection #n3, while the filter keeps #n1 and :v0; #n0 is not used.
        assertTrue(DynamoDBV1Converter.isV1Request(query));
        info = encoded(DynamoDBV1Converter.convertV1RequestToV2(query));
        assertEquals("#n2 = :v1", info.getKeyConditionExpression());
        assertEquals("#n1 > :v0", info.getFilterExpression());
        assertEquals("#n3", info.getProjectionExpression());
        // Both maps merge the request's own entries with the converter's.
        assertEquals(map("#n1", "f", "#n2", "id", "#n3", "p"), info.getExpressionAttributeNames());
        assertEquals(map(":v0", TWO, ":v1", ONE), info.getExpressionAttributeValues());
    }

    @Test
    void filtersAndKeyConditionsBecomeConditions() {
        // With OR, all nine ScanFilter conditions are joined by OR, in insertion order from a to
        // i.
        ScanRequest scan = new ScanRequest().withConditionalOperator("OR").withScanFilter(typed(
                "a", cond("EQ", ONE), "b", cond("NE", TWO), "c", cond("NOT_NULL"), "d", cond("NULL"),
                "e", cond("IN", ONE, TWO, X), "f", cond("BETWEEN", ONE, TWO), "g", cond("NOT_CONTAINS", X),
                "h", cond("BEGINS_WITH", X), "i", cond("GE", ONE)));
        assertTrue(DynamoDBV1Converter.isV1Request(scan));
        DynamoDBExpressionInfo info = encoded(DynamoDBV1Converter.convertV1RequestToV2(scan));
        // Each value takes the next :v index in turn, so IN with three values takes :v2 to :v4 and
        // BETWEEN takes :v5 and :v6. NOT_NULL and NULL use no value, and NOT_CONTAINS becomes NOT
        // contains.
        assertEquals("#n0 = :v0 OR #n1 <> :v1 OR attribute_exists(#n2) OR attribute_not_exists(#n3)"
                + " OR #n4 IN (:v2, :v3, :v4) OR #n5 BETWEEN :v5 AND :v6 OR NOT contains(#n6, :v7)"
                + " OR begins_with(#n7, :v8) OR #n8 >= :v9", info.getFilterExpression());
        assertEquals("i", info.getExpressionAttributeNames().get("#n8"));
        // Equal values are not shared, so ONE appears as :v0, :v2, :v5 and :v9.
        assertEquals(map(":v0", ONE, ":v1", TWO, ":v2", ONE, ":v3", TWO, ":v4", X, ":v5", ONE, ":v6", TWO,
                ":v7", X, ":v8", X, ":v9", ONE), info.getExpressionAttributeValues());

        // the ConditionalOperator joins the filter only; key conditions are always joined by AND
        QueryRequest query = new QueryRequest().withConditionalOperator("OR")
                .withKeyConditions(typed("h", cond("EQ", X), "r", cond("LT", TWO)))
                .withQueryFilter(typed("a", cond("CONTAINS", X), "b", cond("LE", ONE)));
        // Key conditions are converted before the query filter, so they take #n0, #n1, :v0 and
        // :v1, and the filter continues from #n2 and :v2.
        info = encoded(DynamoDBV1Converter.convertV1RequestToV2(query));
        assertEquals("#n0 = :v0 AND #n1 < :v1", info.getKeyConditionExpression());
        assertEquals("contains(#n2, :v2) OR #n3 <= :v3", info.getFilterExpression());
        // Without a ConditionalOperator the filter conditions are joined by AND.
        info = encoded(DynamoDBV1Converter.convertV1RequestToV2(new QueryRequest().withQueryFilter(typed(
                "a", cond("GT", ONE), "b", cond("NULL")))));
        assertEquals("#n0 > :v0 AND attribute_not_exists(#n1)", info.getFilterExpression());

        // EQ takes exactly one value, so two give a ValidationException whose message names the
        // operator.
        AmazonServiceException e = assertThrows(AmazonServiceException.class, () -> DynamoDBV1Converter
                .convertV1RequestToV2(new ScanRequest().withScanFilter(typed("a", cond("EQ", ONE, TWO)))));
        assertTrue(e.getMessage().contains("Invalid number of argument(s) for the EQ ComparisonOperator"));
        assertEquals("ValidationException", e.getErrorCode());
        // BETWEEN needs two values, so one is refused.
        assertThrows(AmazonServiceException.class, () -> DynamoDBV1Converter
                .convertV1RequestToV2(new ScanRequest().withScanFilter(typed("a", cond("BETWEEN", ONE)))));
        // An operator outside the known set is refused by name.
        e = assertThrows(AmazonServiceException.class, () -> DynamoDBV1Converter
                .convertV1RequestToV2(new ScanRequest().withScanFilter(typed("a", cond("LIKE", ONE)))));
        assertTrue(e.getMessage().contains("Unknown ComparisonOperator LIKE"));
    }

    @Test
    void expectedBecomesACondition() {
        // Four Expected forms. A bare Value means equality, and Exists false means the attribute
        // is absent. Exists true with a Value is again equality, and an operator with its value
        // list works as in a filter.
        PutItemRequest put = new PutItemRequest().withExpected(typed(
                "a", new ExpectedAttributeValue().withValue(ONE),
                "b", new ExpectedAttributeValue().withExists(false),
                "c", new ExpectedAttributeValue().withExists(true).withValue(X),
                "d", new ExpectedAttributeValue().withComparisonOperator("IN").withAttributeValueList(List.of(ONE, TWO))));
        assertTrue(DynamoDBV1Converter.isV1Request(put));
        DynamoDBExpressionInfo info = encoded(DynamoDBV1Converter.convertV1RequestToV2(put));
        // Without a ConditionalOperator the Expected conditions are joined by AND, in map order.
        assertEquals("#n0 = :v0 AND attribute_not_exists(#n1) AND #n2 = :v1 AND #n3 IN (:v2, :v3)",
                info.getConditionExpression());
        assertEquals(map("#n0", "a", "#n1", "b", "#n2", "c", "#n3", "d"), info.getExpressionAttributeNames());
        assertEquals(map(":v0", ONE, ":v1", X, ":v2", ONE, ":v3", TWO), info.getExpressionAttributeValues());

        // OR joins Expected entries just as it joins filter conditions.
        DeleteItemRequest delete = new DeleteItemRequest().withConditionalOperator("OR").withExpected(typed(
                "a", new ExpectedAttributeValue().withComparisonOperator("NOT_NULL"),
                "b", new ExpectedAttributeValue().withComparisonOperator("LT").withAttributeValueList(List.of(TWO))));
        assertTrue(DynamoDBV1Converter.isV1Request(delete));
        assertFalse(DynamoDBV1Converter.isV1Request(new DeleteItemRequest().withConditionExpression("a = :a")));
        assertEquals("attribute_exists(#n0) OR #n1 < :v0",
                encoded(DynamoDBV1Converter.convertV1RequestToV2(delete)).getConditionExpression());

        // These combinations are refused: a value list without an operator, Exists false with a
        // Value, and Exists true without one. Each message ends by naming the attribute.
        for (ExpectedAttributeValue bad : List.of(new ExpectedAttributeValue().withAttributeValueList(List.of(ONE)),
                new ExpectedAttributeValue().withExists(false).withValue(ONE), new ExpectedAttributeValue().withExists(true))) {
            AmazonServiceException e = assertThrows(AmazonServiceException.class, () -> DynamoDBV1Converter
                    .convertV1RequestToV2(new PutItemRequest().withExpected(typed("q", bad))));
            assertTrue(e.getMessage().endsWith("for Attribute: q"), e.getMessage());
        }
    }

    @Test
    void attributeUpdatesBecomeAnUpdate() {
        // A Value without an Action acts as PUT. DELETE without a value becomes REMOVE, while
        // DELETE with a value stays a DELETE action.
        UpdateItemRequest update = new UpdateItemRequest().withAttributeUpdates(typed(
                "a", new AttributeValueUpdate().withValue(ONE),
                "b", new AttributeValueUpdate().withAction("DELETE"),
                "c", new AttributeValueUpdate().withAction("ADD").withValue(TWO),
                "d", new AttributeValueUpdate().withAction("DELETE").withValue(new AttributeValue().withSS(List.of("s"))),
                "e", new AttributeValueUpdate().withAction("PUT").withValue(X),
                "f", new AttributeValueUpdate().withAction("DELETE")))
                .withExpected(typed("a", new ExpectedAttributeValue().withExists(false)));
        assertTrue(DynamoDBV1Converter.isV1Request(update));
        assertFalse(DynamoDBV1Converter.isV1Request(new UpdateItemRequest().withUpdateExpression("SET a = :a")));
        // The Expected entry is converted first, so it takes #n0 and the updates start at #n1.
        DynamoDBExpressionInfo info = encoded(DynamoDBV1Converter.convertV1RequestToV2(update));
        assertEquals("attribute_not_exists(#n0)", info.getConditionExpression());
        // Actions are grouped by kind, in the order SET, REMOVE, ADD, DELETE, while placeholders
        // keep map order. For example e, the fifth update, takes #n5 and :v3 yet sits in SET
        // beside a.
        assertEquals("SET #n1 = :v0, #n5 = :v3 REMOVE #n2, #n6 ADD #n3 :v1 DELETE #n4 :v2", info.getUpdateExpression());
        assertEquals("f", info.getExpressionAttributeNames().get("#n6"));
        assertEquals(map(":v0", ONE, ":v1", TWO, ":v2", new AttributeValue().withSS(List.of("s")), ":v3", X),
                info.getExpressionAttributeValues());

        // Expected alone keeps no update expression; an update without its value is refused
        assertNull(encoded(DynamoDBV1Converter.convertV1RequestToV2(new UpdateItemRequest()
                .withExpected(typed("a", new ExpectedAttributeValue().withValue(ONE))))).getUpdateExpression());
        // ADD without a value is refused.
        assertThrows(AmazonServiceException.class, () -> DynamoDBV1Converter.convertV1RequestToV2(
                new UpdateItemRequest().withAttributeUpdates(typed("a", new AttributeValueUpdate().withAction("ADD")))));
    }
}
