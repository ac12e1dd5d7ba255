/*
 * Rewrites a request's legacy parameters into expression strings and returns them as a
 * DynamoDBExpressionInfo. Each static convertV1RequestToV2 creates one converter instance whose
 * mutable names and values maps start as copies of the request's own placeholder maps. The private
 * builders (projection, conditions, expected, updates) call name and value, and those calls add a
 * fresh placeholder to the maps for each reference. info then packages the strings with the grown
 * maps. Callers are expected to check isV1Request first, because the get, batch-get, put and
 * delete conversions read their legacy parameter without a null check.
 */
package com.amazon.dax.client.dynamodbv2;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the legacy parameters (AttributesToGet, Expected, AttributeUpdates, KeyConditions,
 * QueryFilter, ScanFilter, ConditionalOperator) into the equivalent expressions. Every attribute
 * name and value goes in as a generated #name or :value, so any attribute name works. Expressions
 * the request already has are kept where the legacy parameter is absent.
 */
public final class DynamoDBV1Converter {
    /**
     * Operators that take exactly one argument and become an infix comparison, such as EQ giving
     * "#n0 = :v0".
     */
    private static final Map<String, String> COMPARATORS =
            Map.of("EQ", "=", "NE", "<>", "LE", "<=", "LT", "<", "GE", ">=", "GT", ">");
    /**
     * Operators written as a function call; NULL and NOT_NULL take no argument, and the rest take
     * one, appended after the attribute.
     */
    private static final Map<String, String> FUNCTIONS = Map.of("NOT_NULL", "attribute_exists(",
            "NULL", "attribute_not_exists(", "CONTAINS", "contains(", "NOT_CONTAINS", "NOT contains(",
            "BEGINS_WITH", "begins_with(");

    /**
     * Starts as a copy, so placeholders added here never change the request's own map.
     */
    private final Map<String, String> mNames;
    private final Map<String, AttributeValue> mValues;

    private DynamoDBV1Converter(final Map<String, String> names, final Map<String, AttributeValue> values) {
        mNames = names == null ? new HashMap<>() : new HashMap<>(names);
        mValues = values == null ? new HashMap<>() : new HashMap<>(values);
    }

    /**
     * True when any legacy parameter of this request type is non-null; an empty list or map still
     * counts.
     */
    public static boolean isV1Request(final GetItemRequest request) {
        return request.getAttributesToGet() != null;
    }

    public static boolean isV1Request(final KeysAndAttributes request) {
        return request.getAttributesToGet() != null;
    }

    public static boolean isV1Request(final PutItemRequest request) {
        return request.getExpected() != null;
    }

    public static boolean isV1Request(final DeleteItemRequest request) {
        return request.getExpected() != null;
    }

    public static boolean isV1Request(final UpdateItemRequest request) {
        return request.getExpected() != null || request.getAttributeUpdates() != null;
    }

    public static boolean isV1Request(final QueryRequest request) {
        return request.getAttributesToGet() != null || request.getKeyConditions() != null
                || request.getQueryFilter() != null;
    }

    public static boolean isV1Request(final ScanRequest request) {
        return request.getAttributesToGet() != null || request.getScanFilter() != null;
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final GetItemRequest request) {
        // No values map is copied because a projection adds only names; any ProjectionExpression
        // on the request is replaced, not kept.
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(), null);
        // AttributesToGet must be non-null here, or projection fails on the loop.
        return c.info(null, null, null, null, c.projection(request.getAttributesToGet()));
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final KeysAndAttributes request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(), null);
        return c.info(null, null, null, null, c.projection(request.getAttributesToGet()));
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final PutItemRequest request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        // Expected must be non-null; any ConditionExpression the request has is not carried into
        // the result.
        return c.info(c.expected(request.getExpected(), request.getConditionalOperator()), null, null, null, null);
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final DeleteItemRequest request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        return c.info(c.expected(request.getExpected(), request.getConditionalOperator()), null, null, null, null);
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final UpdateItemRequest request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        // Each legacy part is converted only when present, and otherwise the request's own
        // expression passes through unchanged.
        return c.info(request.getExpected() == null ? request.getConditionExpression()
                        : c.expected(request.getExpected(), request.getConditionalOperator()), null, null,
                request.getAttributeUpdates() == null ? request.getUpdateExpression()
                        : c.updates(request.getAttributeUpdates()), null);
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final QueryRequest request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        return c.info(null,
                request.getKeyConditions() == null ? request.getKeyConditionExpression()
                        : c.conditions(request.getKeyConditions(), null),
                request.getQueryFilter() == null ? request.getFilterExpression()
                        : c.conditions(request.getQueryFilter(), request.getConditionalOperator()), null,
                request.getAttributesToGet() == null ? request.getProjectionExpression()
                        : c.projection(request.getAttributesToGet()));
    }

    public static DynamoDBExpressionInfo convertV1RequestToV2(final ScanRequest request) {
        final DynamoDBV1Converter c = new DynamoDBV1Converter(request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        return c.info(null, null,
                request.getScanFilter() == null ? request.getFilterExpression()
                        : c.conditions(request.getScanFilter(), request.getConditionalOperator()), null,
                request.getAttributesToGet() == null ? request.getProjectionExpression()
                        : c.projection(request.getAttributesToGet()));
    }

    private DynamoDBExpressionInfo info(final String condition, final String keyCondition, final String filter,
            final String update, final String projection) {
        // Empty maps become null, so a result with no placeholders carries no maps at all.
        return new DynamoDBExpressionInfo(condition, keyCondition, filter, update, projection,
                mNames.isEmpty() ? null : mNames, mValues.isEmpty() ? null : mValues);
    }

    /**
     * For example, ["id", "price"] with no existing names gives "#n0, #n1"; an empty list gives
     * null.
     */
    private String projection(final List<String> attributes) {
        final List<String> paths = new ArrayList<>();
        for (final String attribute : attributes) {
            paths.add(name(attribute));
        }
        return join(paths, ", ");
    }

    /** Conditions joined by the ConditionalOperator (AND when absent). */
    private String conditions(final Map<String, Condition> conditions, final String conditionalOperator) {
        final List<String> terms = new ArrayList<>();
        for (final Map.Entry<String, Condition> e : conditions.entrySet()) {
            // Each map entry becomes one term, in the map's iteration order; for example, {a: EQ
            // 1, b: GT 2} with empty maps gives "#n0 = :v0 AND #n1 > :v1".
            terms.add(condition(e.getKey(), e.getValue().getComparisonOperator(), e.getValue().getAttributeValueList()));
        }
        return join(terms, operator(conditionalOperator));
    }

    /**
     * An Expected entry is a ComparisonOperator with its AttributeValueList, Exists=false without
     * a Value (the attribute must be absent), or a Value the attribute must equal.
     */
    private String expected(final Map<String, ExpectedAttributeValue> expected, final String conditionalOperator) {
        final List<String> terms = new ArrayList<>();
        for (final Map.Entry<String, ExpectedAttributeValue> e : expected.entrySet()) {
            final ExpectedAttributeValue x = e.getValue();
            final AttributeValue value = x.getValue();
            // Either field present selects the operator form, even when Value or Exists is also
            // set.
            if (x.getComparisonOperator() != null || x.getAttributeValueList() != null) {
                RequestValidator.validateComparisonOperator(x.getComparisonOperator(), e.getKey());
                terms.add(condition(e.getKey(), x.getComparisonOperator(), x.getAttributeValueList()));
            } else if (Boolean.FALSE.equals(x.getExists()) == (value == null)) {
                terms.add(value == null ? condition(e.getKey(), "NULL", null)
                        : condition(e.getKey(), "EQ", Collections.singletonList(value)));
            } else {
                throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: "
                        + (value == null ? "Value must be provided when Exists is true"
                                : "Value cannot be used when Exists is false") + " for Attribute: " + e.getKey());
            }
        }
        return join(terms, operator(conditionalOperator));
    }

    private String condition(final String attribute, final String operator, final List<AttributeValue> arguments) {
        // The name placeholder is added before the arguments are checked, so a term that throws
        // still leaves its entries in the maps.
        final String a = name(attribute);
        final List<String> v = new ArrayList<>();
        if (arguments != null) {
            for (final AttributeValue argument : arguments) {
                v.add(value(argument));
            }
        }
        // String.valueOf turns a null operator into "null", which matches nothing and gives the
        // unknown-operator error.
        final String op = String.valueOf(operator);
        final String comparator = COMPARATORS.get(op);
        final String function = FUNCTIONS.get(op);
        if (comparator != null && v.size() == 1) {
            return a + " " + comparator + " " + v.get(0);
        }
        // The arity is 0 for NULL and NOT_NULL (both end in "NULL") and 1 otherwise; for example,
        // NOT_CONTAINS with one value gives "NOT contains(#n0, :v0)".
        if (function != null && v.size() == (op.endsWith("NULL") ? 0 : 1)) {
            return function + a + (v.isEmpty() ? "" : ", " + v.get(0)) + ")";
        }
        // IN accepts one or more values; with none it reaches the argument-count error below.
        if (op.equals("IN") && !v.isEmpty()) {
            return a + " IN (" + String.join(", ", v) + ")";
        }
        // For example, "price" BETWEEN 1 and 5 with empty maps gives "#n0 BETWEEN :v0 AND :v1".
        if (op.equals("BETWEEN") && v.size() == 2) {
            return a + " BETWEEN " + v.get(0) + " AND " + v.get(1);
        }
        // A known operator reaches this point only with the wrong number of values, so it gets the
        // argument-count message instead.
        if (comparator == null && function == null && !op.equals("IN") && !op.equals("BETWEEN")) {
            throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: "
                    + "Unknown ComparisonOperator " + op + " for Attribute: " + attribute);
        }
        throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: "
                + "Invalid number of argument(s) for the " + op + " ComparisonOperator");
    }

    /** PUT becomes SET, DELETE without a Value REMOVE, ADD and DELETE with a Value stay. PUT is the default. */
    private String updates(final Map<String, AttributeValueUpdate> updates) {
        // Grouped by clause keyword in first-seen order, so all SET targets share one "SET"
        // prefix.
        final Map<String, List<String>> clauses = new LinkedHashMap<>();
        for (final Map.Entry<String, AttributeValueUpdate> e : updates.entrySet()) {
            final String action = e.getValue().getAction() == null ? "PUT" : e.getValue().getAction();
            final AttributeValue value = e.getValue().getValue();
            final String a = name(e.getKey());
            if (value == null && !action.equals("DELETE")) {
                throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: "
                        + "Only DELETE action is allowed when no attribute value is specified");
            }
            // Example: {a: PUT 1, b: DELETE, c: ADD 2} with empty maps gives "SET #n0 = :v0 REMOVE
            // #n1 ADD #n2 :v1".
            final String clause = action.equals("PUT") ? "SET" : value == null ? "REMOVE" : action;
            clauses.computeIfAbsent(clause, k -> new ArrayList<>()).add(
                    value == null ? a : a + (action.equals("PUT") ? " = " : " ") + value(value));
        }
        final List<String> parts = new ArrayList<>();
        for (final Map.Entry<String, List<String>> c : clauses.entrySet()) {
            parts.add(c.getKey() + " " + String.join(", ", c.getValue()));
        }
        return join(parts, " ");
    }

    private String name(final String attribute) {
        return placeholder(mNames, "#n", attribute);
    }

    private String value(final AttributeValue value) {
        return placeholder(mValues, ":v", value);
    }

    /** The first prefix + number not yet in the map, so placeholders the request has are kept. */
    private static <V> String placeholder(final Map<String, V> map, final String prefix, final V target) {
        String key;
        // The search starts at the map size, so with an empty map the first keys are #n0 and #n1;
        // if the request already has "#n1" and the size is 1, "#n1" is skipped and "#n2" is used.
        // Each call adds a new entry, so an attribute referenced twice gets two placeholders.
        for (int i = map.size(); map.containsKey(key = prefix + i); i++) {
        }
        map.put(key, target);
        return key;
    }

    /** The terms joined by the separator; null when there are none. */
    private static String join(final List<String> terms, final String separator) {
        // An empty input gives null rather than "", so an empty Expected or filter map yields no
        // expression.
        return terms.isEmpty() ? null : String.join(separator, terms);
    }

    /** The ConditionalOperator as a separator; AND when absent. */
    private static String operator(final String conditionalOperator) {
        return " " + (conditionalOperator == null ? "AND" : conditionalOperator) + " ";
    }
}
