// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;
import java.util.List;

/**
 * The SDK class has more settable fields than these five, such as billing mode and replica
 * updates, and overrides toString, equals and hashCode; this stub does neither.
 */
public class UpdateTableRequest extends AmazonWebServiceRequest {
    private String mTableName;
    private List<AttributeDefinition> mAttributeDefinitions;
    private ProvisionedThroughput mProvisionedThroughput;
    private List<GlobalSecondaryIndexUpdate> mGlobalSecondaryIndexUpdates;
    private StreamSpecification mStreamSpecification;

    public UpdateTableRequest() {
    }

    public UpdateTableRequest(String tableName, ProvisionedThroughput provisionedThroughput) {
        mTableName = tableName;
        mProvisionedThroughput = provisionedThroughput;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public UpdateTableRequest withTableName(String tableName) { mTableName = tableName; return this; }

    public List<AttributeDefinition> getAttributeDefinitions() { return mAttributeDefinitions; }
    public void setAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; }
    public UpdateTableRequest withAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) { mAttributeDefinitions = attributeDefinitions; return this; }

    public ProvisionedThroughput getProvisionedThroughput() { return mProvisionedThroughput; }
    public void setProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; }
    public UpdateTableRequest withProvisionedThroughput(ProvisionedThroughput provisionedThroughput) { mProvisionedThroughput = provisionedThroughput; return this; }

    public List<GlobalSecondaryIndexUpdate> getGlobalSecondaryIndexUpdates() { return mGlobalSecondaryIndexUpdates; }
    public void setGlobalSecondaryIndexUpdates(List<GlobalSecondaryIndexUpdate> globalSecondaryIndexUpdates) { mGlobalSecondaryIndexUpdates = globalSecondaryIndexUpdates; }
    public UpdateTableRequest withGlobalSecondaryIndexUpdates(List<GlobalSecondaryIndexUpdate> globalSecondaryIndexUpdates) { mGlobalSecondaryIndexUpdates = globalSecondaryIndexUpdates; return this; }

    public StreamSpecification getStreamSpecification() { return mStreamSpecification; }
    public void setStreamSpecification(StreamSpecification streamSpecification) { mStreamSpecification = streamSpecification; }
    public UpdateTableRequest withStreamSpecification(StreamSpecification streamSpecification) { mStreamSpecification = streamSpecification; return this; }
}
