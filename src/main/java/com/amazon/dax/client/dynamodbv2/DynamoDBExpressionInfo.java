/*
 * Holds the expression strings of one DynamoDB request and the placeholder maps those expressions
 * refer to, as a read-only value. Each public constructor takes one request type, copies the
 * expressions that type carries and leaves the others null. The package-private constructor lets
 * DynamoDBV1Converter supply expressions it built from legacy parameters instead. The maps are
 * stored and handed back as the same objects that were passed in, so a later change to one of them
 * shows through the getters.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import java.util.Map;

/**
 * The expressions of one request with their attribute names and values.
 */
public class DynamoDBExpressionInfo {
    /**
     * Null when built from a get, a KeysAndAttributes, a query or a scan, since those constructors
     * pass null here.
     */
    private final String mConditionExpression;
    /**
     * Only a QueryRequest or the converter sets this; every other constructor leaves it null.
     */
    private final String mKeyConditionExpression;
    private final String mFilterExpression;
    /**
     * Only an UpdateItemRequest or the converter sets this.
     */
    private final String mUpdateExpression;
    private final String mProjectionExpression;
    /**
     * Maps each #placeholder used in the expressions to a real attribute name; may be null.
     */
    private final Map<String, String> mExpressionAttributeNames;
    /**
     * Maps each :placeholder to its value; null for reads, which have no values map.
     */
    private final Map<String, AttributeValue> mExpressionAttributeValues;

    /**
     * Takes all seven parts as given, with no checks; DynamoDBV1Converter.info passes null for
     * maps it left empty.
     */
    DynamoDBExpressionInfo(final String conditionExpression, final String keyConditionExpression,
            final String filterExpression, final String updateExpression, final String projectionExpression,
            final Map<String, String> expressionAttributeNames,
            final Map<String, AttributeValue> expressionAttributeValues) {
        mConditionExpression = conditionExpression;
        mKeyConditionExpression = keyConditionExpression;
        mFilterExpression = filterExpression;
        mUpdateExpression = updateExpression;
        mProjectionExpression = projectionExpression;
        mExpressionAttributeNames = expressionAttributeNames;
        mExpressionAttributeValues = expressionAttributeValues;
    }

    public DynamoDBExpressionInfo(final GetItemRequest request) {
        // A get only reads, so only the projection and the names map are taken, and the values map
        // is null.
        this(null, null, null, null, request.getProjectionExpression(), request.getExpressionAttributeNames(), null);
    }

    /**
     * Same shape as the GetItemRequest case; KeysAndAttributes holds the per-table keys and
     * projection of a batch get.
     */
    public DynamoDBExpressionInfo(final KeysAndAttributes request) {
        this(null, null, null, null, request.getProjectionExpression(), request.getExpressionAttributeNames(), null);
    }

    /**
     * A put carries only a condition expression; projection, filter and update stay null.
     */
    public DynamoDBExpressionInfo(final PutItemRequest request) {
        this(request.getConditionExpression(), null, null, null, null, request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
    }

    public DynamoDBExpressionInfo(final DeleteItemRequest request) {
        this(request.getConditionExpression(), null, null, null, null, request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
    }

    /**
     * An update carries both a condition expression and an update expression.
     */
    public DynamoDBExpressionInfo(final UpdateItemRequest request) {
        this(request.getConditionExpression(), null, null, request.getUpdateExpression(), null,
                request.getExpressionAttributeNames(), request.getExpressionAttributeValues());
    }

    /**
     * A query has a key condition, a filter and a projection, but no condition expression.
     */
    public DynamoDBExpressionInfo(final QueryRequest request) {
        this(null, request.getKeyConditionExpression(), request.getFilterExpression(), null,
                request.getProjectionExpression(), request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
    }

    /**
     * A scan differs from a query only in having no key condition.
     */
    public DynamoDBExpressionInfo(final ScanRequest request) {
        this(null, null, request.getFilterExpression(), null, request.getProjectionExpression(),
                request.getExpressionAttributeNames(), request.getExpressionAttributeValues());
    }

    public String getConditionExpression() {
        return mConditionExpression;
    }

    public String getKeyConditionExpression() {
        return mKeyConditionExpression;
    }

    public String getFilterExpression() {
        return mFilterExpression;
    }

    public String getUpdateExpression() {
        return mUpdateExpression;
    }

    public String getProjectionExpression() {
        return mProjectionExpression;
    }

    public Map<String, String> getExpressionAttributeNames() {
        return mExpressionAttributeNames;
    }

    public Map<String, AttributeValue> getExpressionAttributeValues() {
        return mExpressionAttributeValues;
    }
}
