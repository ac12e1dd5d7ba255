// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

/**
 * Unlike the SDK class, this stub has no toString, equals or hashCode override.
 */
public class TransactGetItemsResult {
    private List<ItemResponse> mResponses;
    private List<ConsumedCapacity> mConsumedCapacity;

    public List<ItemResponse> getResponses() { return mResponses; }
    public void setResponses(List<ItemResponse> responses) { mResponses = responses; }
    public TransactGetItemsResult withResponses(List<ItemResponse> responses) { mResponses = responses; return this; }

    public List<ConsumedCapacity> getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public TransactGetItemsResult withConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }
}
