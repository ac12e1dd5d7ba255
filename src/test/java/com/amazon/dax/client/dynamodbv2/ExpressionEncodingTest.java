/*
 * Feeds expression strings to AttributeValueEncoder.encodeExpressions and compares the Cbor.pretty
 * rendering of each result with fixed text. The first test covers each expression kind, including
 * a query whose key condition, filter and projection are encoded in one call, and an update that
 * uses every action. The second checks that malformed or misused expressions raise
 * IllegalArgumentException with a message saying why.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.Cbor;
import com.amazon.dax.bits.expr.CborSExprGenerator;
import com.amazon.dax.bits.expr.ExpressionType;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Expressions as the S-expressions of the wire contract: [1, spec, constants] or [1, paths]. */
class ExpressionEncodingTest {
    private static final AttributeValue TEN = new AttributeValue().withN("10");
    private static final AttributeValue HI = new AttributeValue().withS("hi");

    /**
     * Keeps the encoder's positional order: condition, key condition, filter, update, projection,
     * then names and values.
     */
    private static Map<ExpressionType, byte[]> encode(String cond, String keyCond, String filter, String update,
            String proj, Map<String, String> names, Map<String, AttributeValue> values) {
        return AttributeValueEncoder.encodeExpressions(cond, keyCond, filter, update, proj, names, values);
    }

    @Test
    void eachKindHasItsShape() {
        // A condition alone gives a Condition entry and no Update entry.
        Map<ExpressionType, byte[]> e = encode("attribute_not_exists(#p) AND b < :v", null, null, null, null,
                Map.of("#p", "pk"), Map.of(":v", TEN));
        // The constants list holds only the values the expression uses, here just :v.
        assertEquals("[1,[8,[14,[6,\"pk\"]],[2,[6,\"b\"],[7,0]]],[10]]", Cbor.pretty(e.get(ExpressionType.Condition)));
        assertNull(e.get(ExpressionType.Update));

        // one call for a query: ids restart per expression, names and values count as used by any
        e = encode(null, "pk = :a AND sk BETWEEN :b AND :c",
                "c IN (:c, :a) OR NOT (begins_with(#n.c, :a) AND size(d[1]) >= :b) OR attribute_type(e, :t)",
                null, "a, #n.c", Map.of("#n", "b"), Map.of(":a", HI, ":b", TEN,
                        ":c", new AttributeValue().withN("2.5"), ":t", new AttributeValue().withS("SS")));
        // Each expression lists its own constants in the order it first uses them. The key
        // condition's are :a, :b, :c, while the filter's start with :c because it names :c first.
        assertEquals("[1,[8,[0,[6,\"pk\"],[7,0]],[12,[6,\"sk\"],[7,1],[7,2]]],[\"hi\",10,4::[-1,25]]]",
                Cbor.pretty(e.get(ExpressionType.KeyCondition)));
        // #n.c resolves through the names map into the two-step path b, c, and d[1] keeps its
        // index inside the path.
        assertEquals("[1,[9,[9,[11,[6,\"c\"],[[7,0],[7,1]]],[10,[8,[16,[6,\"b\",\"c\"],[7,1]],"
                + "[5,[18,[6,\"d\",3324::1]],[7,2]]]]],[15,[6,\"e\"],[7,3]]],[4::[-1,25],\"hi\",10,\"SS\"]]",
                Cbor.pretty(e.get(ExpressionType.Filter)));
        // A projection carries paths only, with no constants list.
        assertEquals("[1,[[6,\"a\"],[6,\"b\",\"c\"]]]", Cbor.pretty(e.get(ExpressionType.Projection)));

        // actions in source order; contains, <> and attribute_exists in the condition of the same call
        e = encode("contains(s, :x) AND n <> :one AND attribute_exists(a)",
                null, null, "REMOVE c SET a.b[2] = :x, n = n + :one, l = list_append(if_not_exists(l, :e), :e) "
                        + "ADD s :s DELETE t :s SET m = :one - n",
                null, null, Map.of(":x", HI, ":one", new AttributeValue().withN("1"),
                        ":e", new AttributeValue().withL(List.of()), ":s", new AttributeValue().withSS(List.of("u"))));
        // The condition and the update draw on the same values map, yet each numbers its own
        // constants from zero. The condition's are hi and 1.
        assertEquals("[1,[8,[8,[17,[6,\"s\"],[7,0]],[1,[6,\"n\"],[7,1]]],[13,[6,\"a\"]]],[\"hi\",1]]",
                Cbor.pretty(e.get(ExpressionType.Condition)));
        assertEquals("[1,[[22,[6,\"c\"]],[21,[6,\"a\",\"b\",3324::2],[7,0]],[21,[6,\"n\"],[25,[6,\"n\"],[7,1]]],"
                + "[21,[6,\"l\"],[20,[19,[6,\"l\"],[7,2]],[7,2]]],[23,[6,\"s\"],[7,3]],[24,[6,\"t\"],[7,3]],"
                + "[21,[6,\"m\"],[26,[7,1],[6,\"n\"]]]],[\"hi\",1,[],3321::[\"u\"]]]",
                Cbor.pretty(e.get(ExpressionType.Update)));

        // the generator's own entries take no names or values
        assertEquals("[1,[13,[6,\"a\"]],[]]", Cbor.pretty(CborSExprGenerator.encodeConditionalExpression("attribute_exists(a)", null, null)));
        assertEquals("[1,[[6,\"a\"]]]", Cbor.pretty(CborSExprGenerator.encodeProjectionExpression("a", null)));
    }

    @Test
    void badExpressionsAreArgumentErrors() {
        // Every case gets only :v, so a case that names another value, or leaves :v unused, fails
        // for that.
        Map<String, AttributeValue> v = Map.of(":v", TEN);
        String[][] cases = {
            // kind, expression, part of the message
            {"C", "a = = :v", "Syntax error"},
            {"C", "((a = :v))", "redundant parentheses"},
            {"C", "a = :v AND b = :w", "not defined"},
            {"U", "SET #u = :v", "unused"},
            {"C", "size(a) = :v AND size(a)", "not allowed to be used this way"},
            {"C", "if_not_exists(a, :v) = :v", "not allowed in a condition"},
            {"C", "begins_with(contains(a, :v), :v)", "Only size()"},
            {"U", "SET a = size(b) + :v", "not allowed in a update"},
            {"U", "SET a = list_append(list_append(a, :v), :v)", "Only if_not_exists()"},
        };
        for (String[] c : cases) {
            // Only the unused-name case gets names. #x is never referenced, which raises the
            // unused error.
            Map<String, String> names = c[1].contains("#u") ? Map.of("#u", "u", "#x", "x") : Map.of();
            // C cases go in as a condition and U cases as an update.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> encode(
                    c[0].equals("C") ? c[1] : null, null, null, c[0].equals("U") ? c[1] : null, null, names, v));
            assertTrue(e.getMessage().contains(c[2]), e.getMessage());
        }
    }
}
