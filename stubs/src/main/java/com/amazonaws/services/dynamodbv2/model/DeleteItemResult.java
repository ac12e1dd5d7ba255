// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Unlike the SDK class, equals, hashCode and toString are not overridden, so results compare by
 * identity.
 */
public class DeleteItemResult {
    private Map<String, AttributeValue> mAttributes;
    private ConsumedCapacity mConsumedCapacity;
    private ItemCollectionMetrics mItemCollectionMetrics;

    public Map<String, AttributeValue> getAttributes() { return mAttributes; }
    public void setAttributes(Map<String, AttributeValue> attributes) { mAttributes = attributes; }
    public DeleteItemResult withAttributes(Map<String, AttributeValue> attributes) { mAttributes = attributes; return this; }

    public ConsumedCapacity getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public DeleteItemResult withConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }

    public ItemCollectionMetrics getItemCollectionMetrics() { return mItemCollectionMetrics; }
    public void setItemCollectionMetrics(ItemCollectionMetrics itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; }
    public DeleteItemResult withItemCollectionMetrics(ItemCollectionMetrics itemCollectionMetrics) { mItemCollectionMetrics = itemCollectionMetrics; return this; }
}
