// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class TransactGetItem {
    private Get mGet;

    public Get getGet() { return mGet; }
    public void setGet(Get get) { mGet = get; }
    public TransactGetItem withGet(Get get) { mGet = get; return this; }

    @Override
    public String toString() {
        // Prints only the table name and key. The SDK prints every set Get field.
        return mGet == null ? "{}" : "{Get: {TableName: " + mGet.getTableName() + ",Key: " + mGet.getKey() + "}}";
    }
}
