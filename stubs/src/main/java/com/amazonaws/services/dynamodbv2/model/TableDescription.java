// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Date;
import java.util.List;

public class TableDescription {
    private String mTableName;
    private String mTableStatus;
    private List<KeySchemaElement> mKeySchema;
    private List<AttributeDefinition> mAttributeDefinitions;
    /**
     * The SDK class types this as ProvisionedThroughputDescription, which adds fields such as
     * decrease counts and last increase and decrease times; this stub reuses the request-side
     * ProvisionedThroughput instead.
     */
    private ProvisionedThroughput mProvisionedThroughput;
    private Long mItemCount;
    private Long mTableSizeBytes;
    private Date mCreationDateTime;
    /**
     * The SDK class returns LocalSecondaryIndexDescription and GlobalSecondaryIndexDescription
     * lists here, which carry index status, size and item counts; this stub reuses the plain index
     * types used when creating a table.
     */
    private List<LocalSecondaryIndex> mLocalSecondaryIndexes;
    private List<GlobalSecondaryIndex> mGlobalSecondaryIndexes;
    private StreamSpecification mStreamSpecification;

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public TableDescription withTableName(String tableName) { mTableName = tableName; return this; }

    public String getTableStatus() { return mTableStatus; }
    public void setTableStatus(String tableStatus) { mTableStatus = tableStatus; }
    public TableDescription withTableStatus(String tableStatus) { mTableStatus = tableStatus; return this; }

    public List<KeySchemaElement> getKeySchema() { return mKeySchema; }
    public void setKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; }
    public TableDescription withKeySchema(List<KeySchemaElement> keySchema) { mKeySchema = keySchema; return this; }

    public List<AttributeDefinition> getAttributeDefinitions() { return mAttributeDefinitions; }
    public void setAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; }
    public TableDescription withAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; return this; }

    public ProvisionedThroughput getProvisionedThroughput() { return mProvisionedThroughput; }
    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; }
    public TableDescription withProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; return this; }

    public Long getItemCount() { return mItemCount; }
    public void setItemCount(Long itemCount) { mItemCount = itemCount; }
    public TableDescription withItemCount(Long itemCount) { mItemCount = itemCount; return this; }

    public Long getTableSizeBytes() { return mTableSizeBytes; }
    public void setTableSizeBytes(Long tableSizeBytes) { mTableSizeBytes = tableSizeBytes; }
    public TableDescription withTableSizeBytes(Long tableSizeBytes) { mTableSizeBytes = tableSizeBytes; return this; }

    public Date getCreationDateTime() { return mCreationDateTime; }
    public void setCreationDateTime(Date creationDateTime) { mCreationDateTime = creationDateTime; }
    public TableDescription withCreationDateTime(Date creationDateTime) { mCreationDateTime = creationDateTime; return this; }

    public List<LocalSecondaryIndex> getLocalSecondaryIndexes() { return mLocalSecondaryIndexes; }
    public void setLocalSecondaryIndexes(List<LocalSecondaryIndex> localSecondaryIndexes) { mLocalSecondaryIndexes = localSecondaryIndexes; }
    public TableDescription withLocalSecondaryIndexes(List<LocalSecondaryIndex> localSecondaryIndexes) { mLocalSecondaryIndexes = localSecondaryIndexes; return this; }

    public List<GlobalSecondaryIndex> getGlobalSecondaryIndexes() { return mGlobalSecondaryIndexes; }
    public void setGlobalSecondaryIndexes(List<GlobalSecondaryIndex> globalSecondaryIndexes) { mGlobalSecondaryIndexes = globalSecondaryIndexes; }
    public TableDescription withGlobalSecondaryIndexes(List<GlobalSecondaryIndex> globalSecondaryIndexes) { mGlobalSecondaryIndexes = globalSecondaryIndexes; return this; }

    public StreamSpecification getStreamSpecification() { return mStreamSpecification; }
    public void setStreamSpecification(StreamSpecification streamSpecification) { mStreamSpecification = streamSpecification; }
    public TableDescription withStreamSpecification(StreamSpecification streamSpecification) { mStreamSpecification = streamSpecification; return this; }
}
