// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK class, this stub has no toString, equals or hashCode override.
 */
public class UpdateGlobalSecondaryIndexAction {
    private String mIndexName;
    private ProvisionedThroughput mProvisionedThroughput;

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public UpdateGlobalSecondaryIndexAction withIndexName(String indexName) { mIndexName = indexName; return this; }

    public ProvisionedThroughput getProvisionedThroughput() { return mProvisionedThroughput; }
    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; }
    public UpdateGlobalSecondaryIndexAction withProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; return this; }
}
