// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;
import java.util.Map;

public class ScanRequest extends AmazonWebServiceRequest {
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
    private Map<String, Condition> mScanFilter;
    private Integer mSegment;
    private Integer mTotalSegments;

    public ScanRequest() {
    }

    public ScanRequest(String tableName) {
        mTableName = tableName;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public ScanRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public ScanRequest withIndexName(String indexName) { mIndexName = indexName; return this; }

    public String getSelect() { return mSelect; }
    public void setSelect(String select) { mSelect = select; }
    public ScanRequest withSelect(String select) { mSelect = select; return this; }

    public List<String> getAttributesToGet() { return mAttributesToGet; }
    /**
     * The setter and with-method keep the caller's list itself, while the SDK's copy it into a new
     * ArrayList, so later edits to the passed list show through here.
     */
    public void setAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; }
    public ScanRequest withAttributesToGet(List<String> attributesToGet) { mAttributesToGet = attributesToGet; return this; }

    public Integer getLimit() { return mLimit; }
    public void setLimit(Integer limit) { mLimit = limit; }
    public ScanRequest withLimit(Integer limit) { mLimit = limit; return this; }

    public Boolean getConsistentRead() { return mConsistentRead; }
    public void setConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; }
    public ScanRequest withConsistentRead(Boolean consistentRead) { mConsistentRead = consistentRead; return this; }

    public Map<String, AttributeValue> getExclusiveStartKey() { return mExclusiveStartKey; }
    public void setExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) { mExclusiveStartKey = exclusiveStartKey; }
    public ScanRequest withExclusiveStartKey(Map<String, AttributeValue> exclusiveStartKey) { mExclusiveStartKey = exclusiveStartKey; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public ScanRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getProjectionExpression() { return mProjectionExpression; }
    public void setProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; }
    public ScanRequest withProjectionExpression(String projectionExpression) { mProjectionExpression = projectionExpression; return this; }

    public String getFilterExpression() { return mFilterExpression; }
    public void setFilterExpression(String filterExpression) { mFilterExpression = filterExpression; }
    public ScanRequest withFilterExpression(String filterExpression) { mFilterExpression = filterExpression; return this; }

    public Map<String, String> getExpressionAttributeNames() { return mExpressionAttributeNames; }
    public void setExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; }
    public ScanRequest withExpressionAttributeNames(Map<String, String> expressionAttributeNames) { mExpressionAttributeNames = expressionAttributeNames; return this; }

    public Map<String, AttributeValue> getExpressionAttributeValues() { return mExpressionAttributeValues; }
    public void setExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; }
    public ScanRequest withExpressionAttributeValues(Map<String, AttributeValue> expressionAttributeValues) { mExpressionAttributeValues = expressionAttributeValues; return this; }

    public String getConditionalOperator() { return mConditionalOperator; }
    public void setConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; }
    public ScanRequest withConditionalOperator(String conditionalOperator) { mConditionalOperator = conditionalOperator; return this; }

    public Map<String, Condition> getScanFilter() { return mScanFilter; }
    public void setScanFilter(Map<String, Condition> scanFilter) { mScanFilter = scanFilter; }
    public ScanRequest withScanFilter(Map<String, Condition> scanFilter) { mScanFilter = scanFilter; return this; }

    public Integer getSegment() { return mSegment; }
    public void setSegment(Integer segment) { mSegment = segment; }
    public ScanRequest withSegment(Integer segment) { mSegment = segment; return this; }

    public Integer getTotalSegments() { return mTotalSegments; }
    public void setTotalSegments(Integer totalSegments) { mTotalSegments = totalSegments; }
    public ScanRequest withTotalSegments(Integer totalSegments) { mTotalSegments = totalSegments; return this; }
}
