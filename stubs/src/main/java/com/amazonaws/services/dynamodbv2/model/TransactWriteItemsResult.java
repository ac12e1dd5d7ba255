// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

/**
 * Unlike the SDK class, this stub has no toString, equals or hashCode, so two results with equal
 * contents still compare unequal.
 */
public class TransactWriteItemsResult {
    private List<ConsumedCapacity> mConsumedCapacity;
    private Map<String, List<ItemCollectionMetrics>> mItemCollectionMetrics;

    public List<ConsumedCapacity> getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public TransactWriteItemsResult withConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }

    public Map<String, List<ItemCollectionMetrics>> getItemCollectionMetrics() { return mItemCollectionMetrics; }
    public void setItemCollectionMetrics(Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; }
    public TransactWriteItemsResult withItemCollectionMetrics(Map<String, List<ItemCollectionMetrics>> itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; return this; }
}
