// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.Map;

/**
 * Carries the keys of a batch read; lacking the SDK's equals, hashCode and toString, it compares
 * by identity.
 */
public class BatchGetItemRequest extends AmazonWebServiceRequest {
    private Map<String, KeysAndAttributes> mRequestItems;
    private String mReturnConsumedCapacity;

    public BatchGetItemRequest() {
    }

    public BatchGetItemRequest(Map<String, KeysAndAttributes> requestItems) {
        mRequestItems = requestItems;
    }

    public BatchGetItemRequest(Map<String, KeysAndAttributes> requestItems, String returnConsumedCapacity) {
        mRequestItems = requestItems;
        mReturnConsumedCapacity = returnConsumedCapacity;
    }

    public Map<String, KeysAndAttributes> getRequestItems() { return mRequestItems; }
    public void setRequestItems(Map<String, KeysAndAttributes> requestItems) { mRequestItems = requestItems; }
    public BatchGetItemRequest withRequestItems(Map<String, KeysAndAttributes> requestItems) { mRequestItems = requestItems; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public BatchGetItemRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }
}
