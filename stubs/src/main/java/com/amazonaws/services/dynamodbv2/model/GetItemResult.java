// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Unlike the SDK class, equals and hashCode are not overridden.
 */
public class GetItemResult {
    private Map<String, AttributeValue> mItem;
    private ConsumedCapacity mConsumedCapacity;

    public Map<String, AttributeValue> getItem() { return mItem; }
    public void setItem(Map<String, AttributeValue> item) { mItem = item; }
    public GetItemResult withItem(Map<String, AttributeValue> item) { mItem = item; return this; }

    public ConsumedCapacity getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public GetItemResult withConsumedCapacity(ConsumedCapacity consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }
}
