// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Unlike the SDK class, equals and hashCode are not overridden here, so Get instances compare by
 * identity.
 */
public class Get {
    private String mTableName;
    private Map<String, AttributeValue> mKey;
    private String mProjectionExpression;
    private Map<String, String> mExpressionAttributeNames;

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public Get withTableName(String tableName) { mTableName = tableName; return this; }

    public Map<String, AttributeValue> getKey() { return mKey; }
    public void setKey(Map<String, AttributeValue> key) { mKey = key; }
    public Get withKey(Map<String, AttributeValue> key) { mKey = key; return this; }

    public String getProjectionExpression() { return mProjectionExpression; }
    public void setProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; }
    public Get withProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public Get withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }
}
