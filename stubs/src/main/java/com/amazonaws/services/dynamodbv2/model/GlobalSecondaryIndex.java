// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

public class GlobalSecondaryIndex {
    private String mIndexName;
    private List<KeySchemaElement> mKeySchema;
    private Projection mProjection;
    private ProvisionedThroughput mProvisionedThroughput;

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public GlobalSecondaryIndex withIndexName(String indexName) { mIndexName = indexName; return this; }

    public List<KeySchemaElement> getKeySchema() { return mKeySchema; }
    /**
     * The SDK setter copies the list; this setter and withKeySchema keep the caller's list, so
     * later edits show through.
     */
    public void setKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; }
    public GlobalSecondaryIndex withKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; return this; }

    public Projection getProjection() { return mProjection; }
    public void setProjection(Projection projection) { mProjection = projection; }
    public GlobalSecondaryIndex withProjection(Projection projection) { mProjection = projection; return this; }

    public ProvisionedThroughput getProvisionedThroughput() { return mProvisionedThroughput; }
    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; }
    public GlobalSecondaryIndex withProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; return this; }
}
