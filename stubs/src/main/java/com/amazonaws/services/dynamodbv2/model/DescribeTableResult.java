// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class DescribeTableResult {
    private TableDescription mTable;

    public TableDescription getTable() { return mTable; }
    public void setTable(TableDescription table) { mTable = table; }
    public DescribeTableResult withTable(TableDescription table) { mTable = table; return this; }
}
