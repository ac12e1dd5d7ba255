// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;

public class TransactWriteItemsRequest extends AmazonWebServiceRequest {
    private List<TransactWriteItem> mTransactItems;
    private String mReturnConsumedCapacity;
    private String mReturnItemCollectionMetrics;
    private String mClientRequestToken;

    public List<TransactWriteItem> getTransactItems() { return mTransactItems; }
    public void setTransactItems(List<TransactWriteItem> transactItems) { mTransactItems = transactItems; }
    /**
     * The SDK class also has a varargs withTransactItems and enum overloads for both Return*
     * settings; this stub accepts only a List and Strings.
     */
    public TransactWriteItemsRequest withTransactItems(List<TransactWriteItem> transactItems) { mTransactItems = transactItems; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    public TransactWriteItemsRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }

    public String getReturnItemCollectionMetrics() { return mReturnItemCollectionMetrics; }
    public void setReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; }
    public TransactWriteItemsRequest withReturnItemCollectionMetrics(String returnItemCollectionMetrics) { mReturnItemCollectionMetrics = returnItemCollectionMetrics; return this; }

    public String getClientRequestToken() { return mClientRequestToken; }
    public void setClientRequestToken(String clientRequestToken) { mClientRequestToken = clientRequestToken; }
    public TransactWriteItemsRequest withClientRequestToken(String clientRequestToken) { mClientRequestToken = clientRequestToken; return this; }
}
