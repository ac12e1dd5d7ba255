// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;

public class CreateTableRequest extends AmazonWebServiceRequest {
    private List<AttributeDefinition> mAttributeDefinitions;
    private String mTableName;
    private List<KeySchemaElement> mKeySchema;
    private ProvisionedThroughput mProvisionedThroughput;
    private List<LocalSecondaryIndex> mLocalSecondaryIndexes;
    private List<GlobalSecondaryIndex> mGlobalSecondaryIndexes;

    public CreateTableRequest() {
    }

    /**
     * Unlike the SDK, which copies both lists through its setters here and also offers a
     * (tableName, keySchema) constructor, this stub stores the caller's lists.
     */
    public CreateTableRequest(List<AttributeDefinition> attributeDefinitions, String tableName, List<KeySchemaElement> keySchema, ProvisionedThroughput provisionedThroughput) {
        mAttributeDefinitions = attributeDefinitions;
        mTableName = tableName;
        mKeySchema = keySchema;
        mProvisionedThroughput = provisionedThroughput;
    }

    public List<AttributeDefinition> getAttributeDefinitions() { return mAttributeDefinitions; }
    /**
     * Like the constructor, every list setter and wither here keeps the caller's list rather than
     * copying it as the SDK does.
     */
    public void setAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; }
    public CreateTableRequest withAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; return this; }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public CreateTableRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public List<KeySchemaElement> getKeySchema() { return mKeySchema; }
    public void setKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; }
    public CreateTableRequest withKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; return this; }

    public ProvisionedThroughput getProvisionedThroughput() { return mProvisionedThroughput; }
    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; }
    public CreateTableRequest withProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; return this; }

    public List<LocalSecondaryIndex> getLocalSecondaryIndexes() { return mLocalSecondaryIndexes; }
    public void setLocalSecondaryIndexes(List<LocalSecondaryIndex> localSecondaryIndexes) { mLocalSecondaryIndexes = localSecondaryIndexes; }
    public CreateTableRequest withLocalSecondaryIndexes(List<LocalSecondaryIndex> localSecondaryIndexes) { mLocalSecondaryIndexes = localSecondaryIndexes; return this; }

    public List<GlobalSecondaryIndex> getGlobalSecondaryIndexes() { return mGlobalSecondaryIndexes; }
    public void setGlobalSecondaryIndexes(List<GlobalSecondaryIndex> globalSecondaryIndexes) { mGlobalSecondaryIndexes = globalSecondaryIndexes; }
    public CreateTableRequest withGlobalSecondaryIndexes(List<GlobalSecondaryIndex> globalSecondaryIndexes) { mGlobalSecondaryIndexes = globalSecondaryIndexes; return this; }
}
