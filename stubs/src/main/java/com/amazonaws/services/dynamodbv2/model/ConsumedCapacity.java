// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK class, this stub overrides neither equals, hashCode nor toString, so instances
 * with equal fields compare unequal.
 */
public class ConsumedCapacity {
    private String mTableName;
    private Double mCapacityUnits;
    private Double mReadCapacityUnits;
    private Double mWriteCapacityUnits;

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public ConsumedCapacity withTableName(String tableName) { mTableName = tableName; return this; }

    public Double getCapacityUnits() { return mCapacityUnits; }
    public void setCapacityUnits(Double capacityUnits) { mCapacityUnits = capacityUnits; }
    public ConsumedCapacity withCapacityUnits(Double capacityUnits) { mCapacityUnits = capacityUnits; return this; }

    public Double getReadCapacityUnits() { return mReadCapacityUnits; }
    public void setReadCapacityUnits(Double readCapacityUnits) { mReadCapacityUnits = readCapacityUnits; }
    public ConsumedCapacity withReadCapacityUnits(Double readCapacityUnits) { mReadCapacityUnits = readCapacityUnits; return this; }

    public Double getWriteCapacityUnits() { return mWriteCapacityUnits; }
    public void setWriteCapacityUnits(Double writeCapacityUnits) { mWriteCapacityUnits = writeCapacityUnits; }
    public ConsumedCapacity withWriteCapacityUnits(Double writeCapacityUnits) { mWriteCapacityUnits = writeCapacityUnits; return this; }
}
