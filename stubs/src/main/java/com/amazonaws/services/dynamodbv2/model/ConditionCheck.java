// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Holds one condition check for a transactional write; it lacks the SDK's equals, hashCode and
 * toString, so checks compare by identity.
 */
public class ConditionCheck {
    private String mTableName;
    private Map<String, AttributeValue> mKey;
    private String mConditionExpression;
    private Map<String, String> mExpressionAttributeNames;
    private Map<String, AttributeValue> mExpressionAttributeValues;
    private String mReturnValuesOnConditionCheckFailure;

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public ConditionCheck withTableName(String tableName) { mTableName = tableName; return this; }

    public Map<String, AttributeValue> getKey() { return mKey; }
    public void setKey(Map<String, AttributeValue> key) { mKey = key; }
    public ConditionCheck withKey(Map<String, AttributeValue> key) { mKey = key; return this; }

    public String getConditionExpression() { return mConditionExpression; }
    public void setConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; }
    public ConditionCheck withConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public ConditionCheck withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public Map<String, AttributeValue> getExpressionAttributeValues() { return mExpressionAttributeValues; }
    public void setExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; }
    public ConditionCheck withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; return this; }

    public String getReturnValuesOnConditionCheckFailure() { return mReturnValuesOnConditionCheckFailure; }
    public void setReturnValuesOnConditionCheckFailure(String returnValuesOnConditionCheckFailure) { mReturnValuesOnConditionCheckFailure = returnValuesOnConditionCheckFailure; }
    public ConditionCheck withReturnValuesOnConditionCheckFailure(String returnValuesOnConditionCheckFailure) { mReturnValuesOnConditionCheckFailure = returnValuesOnConditionCheckFailure; return this; }
}
