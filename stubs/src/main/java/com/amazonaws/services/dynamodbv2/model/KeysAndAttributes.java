// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

public class KeysAndAttributes {
    private List<Map<String, AttributeValue>> mKeys;
    private List<String> mAttributesToGet;
    private Boolean mConsistentRead;
    private String mProjectionExpression;
    private Map<String, String> mExpressionAttributeNames;

    public List<Map<String, AttributeValue>> getKeys() { return mKeys; }
    /**
     * Keeps the caller's list; the SDK setter copies it into a new ArrayList.
     */
    public void setKeys(List<Map<String, AttributeValue>> keys) { mKeys = keys; }
    public KeysAndAttributes withKeys(List<Map<String, AttributeValue>> keys) { mKeys = keys; return this; }

    public List<String> getAttributesToGet() { return mAttributesToGet; }
    /**
     * Keeps the caller's list; the SDK setter copies it into a new ArrayList.
     */
    public void setAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; }
    public KeysAndAttributes withAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; return this; }

    public Boolean getConsistentRead() { return mConsistentRead; }
    public void setConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; }
    public KeysAndAttributes withConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; return this; }

    public String getProjectionExpression() { return mProjectionExpression; }
    public void setProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; }
    public KeysAndAttributes withProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public KeysAndAttributes withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }
}
