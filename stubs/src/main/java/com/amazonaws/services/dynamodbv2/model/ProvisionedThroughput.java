// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK, no constructor takes both capacity units.
 */
public class ProvisionedThroughput {
    private Long mReadCapacityUnits;
    private Long mWriteCapacityUnits;

    public Long getReadCapacityUnits() { return mReadCapacityUnits; }
    public void setReadCapacityUnits(Long readCapacityUnits) { mReadCapacityUnits = readCapacityUnits; }
    public ProvisionedThroughput withReadCapacityUnits(Long readCapacityUnits) { mReadCapacityUnits = readCapacityUnits; return this; }

    public Long getWriteCapacityUnits() { return mWriteCapacityUnits; }
    public void setWriteCapacityUnits(Long writeCapacityUnits) { mWriteCapacityUnits = writeCapacityUnits; }
    public ProvisionedThroughput withWriteCapacityUnits(Long writeCapacityUnits) { mWriteCapacityUnits = writeCapacityUnits; return this; }
}
