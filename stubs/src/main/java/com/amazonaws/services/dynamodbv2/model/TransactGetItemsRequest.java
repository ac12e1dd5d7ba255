// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;

public class TransactGetItemsRequest extends AmazonWebServiceRequest {
    private List<TransactGetItem> mTransactItems;
    private String mReturnConsumedCapacity;

    public List<TransactGetItem> getTransactItems() { return mTransactItems; }
    public void setTransactItems(List<TransactGetItem> transactItems) { mTransactItems = transactItems; }
    public TransactGetItemsRequest withTransactItems(List<TransactGetItem> transactItems) { mTransactItems = transactItems; return this; }

    public String getReturnConsumedCapacity() { return mReturnConsumedCapacity; }
    public void setReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; }
    /**
     * Only the String form exists here; the SDK class also has a ReturnConsumedCapacity enum
     * overload.
     */
    public TransactGetItemsRequest withReturnConsumedCapacity(String returnConsumedCapacity) { mReturnConsumedCapacity = returnConsumedCapacity; return this; }
}
