// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;
import java.util.Map;

public class GetItemRequest extends AmazonWebServiceRequest {
    private String mTableName;
    private Map<String, AttributeValue> mKey;
    private List<String> mAttributesToGet;
    private Boolean mConsistentRead;
    private String mProjectionExpression;
    private Map<String, String> mExpressionAttributeNames;
    private String mReturnConsumedCapacity;

    public GetItemRequest() {
    }

    public GetItemRequest(String tableName, Map<String, AttributeValue> key) {
        mTableName = tableName;
        mKey = key;
    }

    public GetItemRequest(String tableName, Map<String, AttributeValue> key, Boolean consistentRead) {
        mTableName = tableName;
        mKey = key;
        mConsistentRead = consistentRead;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public GetItemRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public Map<String, AttributeValue> getKey() { return mKey; }
    public void setKey(Map<String, AttributeValue> key) { mKey = key; }
    public GetItemRequest withKey(Map<String, AttributeValue> key) { mKey = key; return this; }

    public List<String> getAttributesToGet() { return mAttributesToGet; }
    /**
     * The SDK setter copies the list into a new one; this stub keeps the caller's list.
     */
    public void setAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; }
    public GetItemRequest withAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; return this; }

    public Boolean getConsistentRead() { return mConsistentRead; }
    public void setConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; }
    public GetItemRequest withConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; return this; }

    public String getProjectionExpression() { return mProjectionExpression; }
    public void setProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; }
    public GetItemRequest withProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public GetItemRequest withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    /**
     * The SDK also accepts the ReturnConsumedCapacity enum here; only the string form exists in
     * this stub.
     */
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public GetItemRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }
}
