// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

public class QueryResult {
    private List<Map<String, AttributeValue>> mItems;
    private Integer mCount;
    private Integer mScannedCount;
    private Map<String, AttributeValue> mLastEvaluatedKey;
    private ConsumedCapacity mConsumedCapacity;

    public List<Map<String, AttributeValue>> getItems() { return mItems; }
    /**
     * The setter and with-method keep the caller's list; the SDK's copy it into a new ArrayList.
     */
    public void setItems(List<Map<String, AttributeValue>> items) { mItems = items; }
    public QueryResult withItems(List<Map<String, AttributeValue>> items) { mItems = items; return this; }

    public Integer getCount() { return mCount; }
    public void setCount(Integer count) { mCount = count; }
    public QueryResult withCount(Integer count) { mCount = count; return this; }

    public Integer getScannedCount() { return mScannedCount; }
    public void setScannedCount(Integer scannedCount) { mScannedCount = scannedCount; }
    public QueryResult withScannedCount(Integer scannedCount) { mScannedCount = scannedCount; return this; }

    public Map<String, AttributeValue> getLastEvaluatedKey() { return mLastEvaluatedKey; }
    public void setLastEvaluatedKey(Map<String, AttributeValue> lastEvaluatedKey) { mLastEvaluatedKey = lastEvaluatedKey; }
    public QueryResult withLastEvaluatedKey(Map<String, AttributeValue> lastEvaluatedKey) { mLastEvaluatedKey = lastEvaluatedKey; return this; }

    public ConsumedCapacity getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public QueryResult withConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }
}
