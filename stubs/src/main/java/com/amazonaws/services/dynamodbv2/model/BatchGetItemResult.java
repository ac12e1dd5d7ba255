// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

/**
 * Holds a batch read's items and unprocessed keys; without the SDK's equals, hashCode and
 * toString, it compares by identity.
 */
public class BatchGetItemResult {
    private Map<String, List<Map<String, AttributeValue>>> mResponses;
    private Map<String, KeysAndAttributes> mUnprocessedKeys;
    private List<ConsumedCapacity> mConsumedCapacity;

    public Map<String, List<Map<String, AttributeValue>>> getResponses() { return mResponses; }
    public void setResponses(Map<String, List<Map<String, AttributeValue>>> responses) { mResponses = responses; }
    public BatchGetItemResult withResponses(Map<String, List<Map<String, AttributeValue>>> responses) { mResponses = responses; return this; }

    public Map<String, KeysAndAttributes> getUnprocessedKeys() { return mUnprocessedKeys; }
    public void setUnprocessedKeys(Map<String, KeysAndAttributes> unprocessedKeys) { mUnprocessedKeys = unprocessedKeys; }
    public BatchGetItemResult withUnprocessedKeys(Map<String, KeysAndAttributes> unprocessedKeys) { mUnprocessedKeys = unprocessedKeys; return this; }

    public List<ConsumedCapacity> getConsumedCapacity() { return mConsumedCapacity; }
    public void setConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; }
    public BatchGetItemResult withConsumedCapacity(List<ConsumedCapacity> consumedCapacity) { mConsumedCapacity = consumedCapacity; return this; }
}
