// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

public class ListTablesResult {
    private List<String> mTableNames;
    private String mLastEvaluatedTableName;

    public List<String> getTableNames() { return mTableNames; }
    /**
     * Keeps the caller's list; the SDK setter copies it into a new ArrayList.
     */
    public void setTableNames(List<String> tableNames) { mTableNames = tableNames; }
    public ListTablesResult withTableNames(List<String> tableNames) { mTableNames = tableNames; return this; }

    public String getLastEvaluatedTableName() { return mLastEvaluatedTableName; }
    public void setLastEvaluatedTableName(String lastEvaluatedTableName) { mLastEvaluatedTableName = lastEvaluatedTableName; }
    public ListTablesResult withLastEvaluatedTableName(String lastEvaluatedTableName) { mLastEvaluatedTableName = lastEvaluatedTableName; return this; }
}
