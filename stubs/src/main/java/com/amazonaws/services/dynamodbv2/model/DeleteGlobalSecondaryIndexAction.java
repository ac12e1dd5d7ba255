// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class DeleteGlobalSecondaryIndexAction {
    private String mIndexName;

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public DeleteGlobalSecondaryIndexAction withIndexName(String indexName) { mIndexName = indexName; return this; }
}
