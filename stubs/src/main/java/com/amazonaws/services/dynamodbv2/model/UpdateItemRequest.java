// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.Map;

public class UpdateItemRequest extends AmazonWebServiceRequest {
    private String mTableName;
    private Map<String, AttributeValue> mKey;
    private Map<String, AttributeValueUpdate> mAttributeUpdates;
    private String mUpdateExpression;
    private String mConditionExpression;
    private Map<String, String> mExpressionAttributeNames;
    private Map<String, AttributeValue> mExpressionAttributeValues;
    private Map<String, ExpectedAttributeValue> mExpected;
    /**
     * These four settings take Strings only in this stub, while the SDK class also has overloads
     * for the ConditionalOperator, ReturnValue, ReturnConsumedCapacity and
     * ReturnItemCollectionMetrics enums.
     */
    private String mConditionalOperator;
    private String mReturnValues;
    private String mReturnConsumedCapacity;
    private String mReturnItemCollectionMetrics;

    public UpdateItemRequest() {
    }

    public UpdateItemRequest(String tableName, Map<String, AttributeValue> key, Map<String, AttributeValueUpdate> attributeUpdates) {
        mTableName = tableName;
        mKey = key;
        mAttributeUpdates = attributeUpdates;
    }

    /**
     * The SDK class has a twin of this constructor taking the ReturnValue enum; here only the
     * String form exists.
     */
    public UpdateItemRequest(String tableName, Map<String, AttributeValue> key, Map<String, AttributeValueUpdate> attributeUpdates, String returnValues) {
        mTableName = tableName;
        mKey = key;
        mAttributeUpdates = attributeUpdates;
        mReturnValues = returnValues;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public UpdateItemRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public Map<String, AttributeValue> getKey() { return mKey; }
    public void setKey(Map<String, AttributeValue> key) { mKey = key; }
    /**
     * The SDK class also offers setKey and withKey taking two Map.Entry values, plus addKeyEntry
     * and similar add helpers for the other maps, which this stub does not have.
     */
    public UpdateItemRequest withKey(Map<String, AttributeValue> key) { mKey = key; return this; }

    public Map<String, AttributeValueUpdate> getAttributeUpdates() { return mAttributeUpdates; }
    public void setAttributeUpdates(Map<String, AttributeValueUpdate> attributeUpdates) { mAttributeUpdates = attributeUpdates; }
    public UpdateItemRequest withAttributeUpdates(Map<String, AttributeValueUpdate> attributeUpdates) { mAttributeUpdates = attributeUpdates; return this; }

    public String getUpdateExpression() { return mUpdateExpression; }
    public void setUpdateExpression(String updateExpression) { mUpdateExpression = updateExpression; }
    public UpdateItemRequest withUpdateExpression(String updateExpression) { mUpdateExpression = updateExpression; return this; }

    public String getConditionExpression() { return mConditionExpression; }
    public void setConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; }
    public UpdateItemRequest withConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public UpdateItemRequest withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public Map<String, AttributeValue> getExpressionAttributeValues() { return mExpressionAttributeValues; }
    public void setExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; }
    public UpdateItemRequest withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; return this; }

    public Map<String, ExpectedAttributeValue> getExpected() { return mExpected; }
    public void setExpected(Map<String, ExpectedAttributeValue> expected) { mExpected = expected; }
    public UpdateItemRequest withExpected(Map<String, ExpectedAttributeValue> expected) { mExpected = expected; return this; }

    public String getConditionalOperator() { return mConditionalOperator; }
    public void setConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; }
    public UpdateItemRequest withConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; return this; }

    public String getReturnValues() { return mReturnValues; }
    public void setReturnValues(String returnValues) { mReturnValues = returnValues; }
    public UpdateItemRequest withReturnValues(String returnValues) { mReturnValues = returnValues; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public UpdateItemRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getReturnItemCollectionMetrics() { return mReturnItemCollectionMetrics; }
    public void setReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; }
    public UpdateItemRequest withReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; return this; }
}
