// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

public class LocalSecondaryIndex {
    private String mIndexName;
    private List<KeySchemaElement> mKeySchema;
    private Projection mProjection;

    public String getIndexName() { return mIndexName; }
    public void setIndexName(String indexName) { mIndexName = indexName; }
    public LocalSecondaryIndex withIndexName(String indexName) { mIndexName = indexName; return this; }

    public List<KeySchemaElement> getKeySchema() { return mKeySchema; }
    /**
     * The setter and with-method keep the caller's list; the SDK's copy it into a new ArrayList.
     */
    public void setKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; }
    public LocalSecondaryIndex withKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; return this; }

    public Projection getProjection() { return mProjection; }
    public void setProjection(Projection projection) { mProjection = projection; }
    public LocalSecondaryIndex withProjection(Projection projection) { mProjection = projection; return this; }
}
