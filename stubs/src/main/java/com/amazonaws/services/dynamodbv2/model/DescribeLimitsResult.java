// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK class, this stub leaves equals and hashCode to Object, so two results holding the
 * same four limits compare unequal.
 */
public class DescribeLimitsResult {
    private Long mAccountMaxReadCapacityUnits;
    private Long mAccountMaxWriteCapacityUnits;
    private Long mTableMaxReadCapacityUnits;
    private Long mTableMaxWriteCapacityUnits;

    public Long getAccountMaxReadCapacityUnits() { return mAccountMaxReadCapacityUnits; }
    public void setAccountMaxReadCapacityUnits(Long accountMaxReadCapacityUnits) { mAccountMaxReadCapacityUnits = accountMaxReadCapacityUnits; }
    public DescribeLimitsResult withAccountMaxReadCapacityUnits(Long accountMaxReadCapacityUnits) { mAccountMaxReadCapacityUnits = accountMaxReadCapacityUnits; return this; }

    public Long getAccountMaxWriteCapacityUnits() { return mAccountMaxWriteCapacityUnits; }
    public void setAccountMaxWriteCapacityUnits(Long accountMaxWriteCapacityUnits) { mAccountMaxWriteCapacityUnits = accountMaxWriteCapacityUnits; }
    public DescribeLimitsResult withAccountMaxWriteCapacityUnits(Long accountMaxWriteCapacityUnits) { mAccountMaxWriteCapacityUnits = accountMaxWriteCapacityUnits; return this; }

    public Long getTableMaxReadCapacityUnits() { return mTableMaxReadCapacityUnits; }
    public void setTableMaxReadCapacityUnits(Long tableMaxReadCapacityUnits) { mTableMaxReadCapacityUnits = tableMaxReadCapacityUnits; }
    public DescribeLimitsResult withTableMaxReadCapacityUnits(Long tableMaxReadCapacityUnits) { mTableMaxReadCapacityUnits = tableMaxReadCapacityUnits; return this; }

    public Long getTableMaxWriteCapacityUnits() { return mTableMaxWriteCapacityUnits; }
    public void setTableMaxWriteCapacityUnits(Long tableMaxWriteCapacityUnits) { mTableMaxWriteCapacityUnits = tableMaxWriteCapacityUnits; }
    public DescribeLimitsResult withTableMaxWriteCapacityUnits(Long tableMaxWriteCapacityUnits) { mTableMaxWriteCapacityUnits = tableMaxWriteCapacityUnits; return this; }
}
