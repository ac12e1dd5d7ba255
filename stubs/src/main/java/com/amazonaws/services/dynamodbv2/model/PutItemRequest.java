// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.Map;

/**
 * Equality is identity here, unlike the SDK's field comparison. The SDK's enum overloads, such as
 * withReturnValues taking ReturnValue, are absent; only String forms exist.
 */
public class PutItemRequest extends AmazonWebServiceRequest {
    private String mTableName;
    private Map<String, AttributeValue> mItem;
    private String mConditionExpression;
    private Map<String, String> mExpressionAttributeNames;
    private Map<String, AttributeValue> mExpressionAttributeValues;
    private Map<String, ExpectedAttributeValue> mExpected;
    private String mConditionalOperator;
    private String mReturnValues;
    private String mReturnConsumedCapacity;
    private String mReturnItemCollectionMetrics;

    public PutItemRequest() {
    }

    public PutItemRequest(String tableName, Map<String, AttributeValue> item) {
        mTableName = tableName;
        mItem = item;
    }

    public PutItemRequest(String tableName, Map<String, AttributeValue> item, String returnValues) {
        mTableName = tableName;
        mItem = item;
        mReturnValues = returnValues;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public PutItemRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public Map<String, AttributeValue> getItem() { return mItem; }
    public void setItem(Map<String, AttributeValue> item) { mItem = item; }
    public PutItemRequest withItem(Map<String, AttributeValue> item) { mItem = item; return this; }

    public String getConditionExpression() { return mConditionExpression; }
    public void setConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; }
    public PutItemRequest withConditionExpression(String conditionExpression) { mConditionExpression = conditionExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public PutItemRequest withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public Map<String, AttributeValue> getExpressionAttributeValues() { return mExpressionAttributeValues; }
    public void setExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; }
    public PutItemRequest withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; return this; }

    public Map<String, ExpectedAttributeValue> getExpected() { return mExpected; }
    public void setExpected(Map<String, ExpectedAttributeValue> expected) { mExpected = expected; }
    public PutItemRequest withExpected(Map<String, ExpectedAttributeValue> expected) { mExpected = expected; return this; }

    public String getConditionalOperator() { return mConditionalOperator; }
    public void setConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; }
    public PutItemRequest withConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; return this; }

    public String getReturnValues() { return mReturnValues; }
    public void setReturnValues(String returnValues) { mReturnValues = returnValues; }
    public PutItemRequest withReturnValues(String returnValues) { mReturnValues = returnValues; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public PutItemRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getReturnItemCollectionMetrics() { return mReturnItemCollectionMetrics; }
    public void setReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; }
    public PutItemRequest withReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; return this; }
}
