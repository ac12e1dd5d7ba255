// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK class, toString and equals are Object's.
 */
public class UpdateTableResult {
    private TableDescription mTableDescription;

    public TableDescription getTableDescription() { return mTableDescription; }
    public void setTableDescription(TableDescription tableDescription) { mTableDescription = tableDescription; }
    public UpdateTableResult withTableDescription(TableDescription tableDescription) { mTableDescription = tableDescription; return this; }
}
