// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;
import java.util.Map;

/**
 * Holds per-table write requests for a batch write; it lacks the SDK's equals, hashCode and
 * toString, so instances compare by identity.
 */
public class BatchWriteItemRequest extends AmazonWebServiceRequest {
    private Map<String, List<WriteRequest>> mRequestItems;
    private String mReturnConsumedCapacity;
    private String mReturnItemCollectionMetrics;

    public BatchWriteItemRequest() {
    }

    public BatchWriteItemRequest(Map<String, List<WriteRequest>> requestItems) {
        mRequestItems = requestItems;
    }

    public Map<String, List<WriteRequest>> getRequestItems() { return mRequestItems; }
    public void setRequestItems(Map<String, List<WriteRequest>> requestItems) { mRequestItems = requestItems; }
    public BatchWriteItemRequest withRequestItems(Map<String, List<WriteRequest>> requestItems) { mRequestItems = requestItems; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public BatchWriteItemRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getReturnItemCollectionMetrics() { return mReturnItemCollectionMetrics; }
    public void setReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; }
    public BatchWriteItemRequest withReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; return this; }
}
