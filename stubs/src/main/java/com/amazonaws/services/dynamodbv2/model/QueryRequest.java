// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;
import java.util.Map;

public class QueryRequest extends AmazonWebServiceRequest {
    private String mTableName;
    private String mIndexName;
    private String mSelect;
    private List<String> mAttributesToGet;
    private Integer mLimit;
    private Boolean mConsistentRead;
    private Map<String, AttributeValue> mExclusiveStartKey;
    private String mReturnConsumedCapacity;
    private String mProjectionExpression;
    private String mFilterExpression;
    private Map<String, String> mExpressionAttributeNames;
    private Map<String, AttributeValue> mExpressionAttributeValues;
    private String mConditionalOperator;
    private String mKeyConditionExpression;
    private Map<String, Condition> mKeyConditions;
    private Map<String, Condition> mQueryFilter;
    private Boolean mScanIndexForward;

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public QueryRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public QueryRequest withIndexName(String indexName) { mIndexName = indexName; return this; }

    public String getSelect() { return mSelect; }
    public void setSelect(String select) { mSelect = select; }
    public QueryRequest withSelect(String select) { mSelect = select; return this; }

    public List<String> getAttributesToGet() { return mAttributesToGet; }
    /**
     * The setter and with-method keep the caller's list itself, while the SDK's copy it into a new
     * ArrayList, so later edits to the passed list show through here.
     */
    public void setAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; }
    public QueryRequest withAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; return this; }

    public Integer getLimit() { return mLimit; }
    public void setLimit(Integer limit) { mLimit = limit; }
    public QueryRequest withLimit(Integer limit) { mLimit = limit; return this; }

    public Boolean getConsistentRead() { return mConsistentRead; }
    public void setConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; }
    public QueryRequest withConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; return this; }

    public Map<String, AttributeValue> getExclusiveStartKey() { return mExclusiveStartKey; }
    public void setExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) { mExclusiveStartKey = exclusiveStartKey; }
    public QueryRequest withExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) { mExclusiveStartKey = exclusiveStartKey; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public QueryRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getProjectionExpression() { return mProjectionExpression; }
    public void setProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; }
    public QueryRequest withProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; return this; }

    public String getFilterExpression() { return mFilterExpression; }
    public void setFilterExpression(String filterExpression) { mFilterExpression = filterExpression; }
    public QueryRequest withFilterExpression(String filterExpression) { mFilterExpression = filterExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public QueryRequest withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public Map<String, AttributeValue> getExpressionAttributeValues() { return mExpressionAttributeValues; }
    public void setExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; }
    public QueryRequest withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; return this; }

    public String getConditionalOperator() { return mConditionalOperator; }
    public void setConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; }
    public QueryRequest withConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; return this; }

    public String getKeyConditionExpression() { return mKeyConditionExpression; }
    public void setKeyConditionExpression(String keyConditionExpression) { mKeyConditionExpression = keyConditionExpression; }
    public QueryRequest withKeyConditionExpression(String keyConditionExpression) { mKeyConditionExpression = keyConditionExpression; return this; }

    public Map<String, Condition> getKeyConditions() { return mKeyConditions; }
    public void setKeyConditions(Map<String, Condition> keyConditions) { mKeyConditions = keyConditions; }
    public QueryRequest withKeyConditions(Map<String, Condition> keyConditions) { mKeyConditions = keyConditions; return this; }

    public Map<String, Condition> getQueryFilter() { return mQueryFilter; }
    public void setQueryFilter(Map<String, Condition> queryFilter) { mQueryFilter = queryFilter; }
    public QueryRequest withQueryFilter(Map<String, Condition> queryFilter) { mQueryFilter = queryFilter; return this; }

    public Boolean getScanIndexForward() { return mScanIndexForward; }
    public void setScanIndexForward(Boolean scanIndexForward) { mScanIndexForward = scanIndexForward; }
    public QueryRequest withScanIndexForward(Boolean scanIndexForward) { mScanIndexForward = scanIndexForward; return this; }
}
