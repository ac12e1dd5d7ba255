// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

/**
 * Holds a batch write's unprocessed items and metrics; without the SDK's equals, hashCode and
 * toString, results compare by identity.
 */
public class BatchWriteItemResult {
    private Map<String, List<WriteRequest>> mUnprocessedItems;
    private Map<String, List<ItemCollectionMetrics>> mItemCollectionMetrics;
    private List<ConsumedCapacity> mConsumedCapacity;

    public Map<String, List<WriteRequest>> getUnprocessedItems() { return mUnprocessedItems; }
    public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) { mUnprocessedItems = unprocessedItems; }
    public BatchWriteItemResult withUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) { mUnprocessedItems = unprocessedItems; return this; }

    public Map<String, List<ItemCollectionMetrics>> getItemCollectionMetrics() { return mItemCollectionMetrics; }
    public void setItemCollectionMetrics(Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; }
    public BatchWriteItemResult withItemCollectionMetrics(Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; return this; }

    public List<ConsumedCapacity> getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public BatchWriteItemResult withConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }
}
