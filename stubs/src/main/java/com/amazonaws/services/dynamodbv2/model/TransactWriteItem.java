// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class TransactWriteItem {
    private ConditionCheck mConditionCheck;
    private Put mPut;
    private Delete mDelete;
    private Update mUpdate;

    public ConditionCheck getConditionCheck() { return mConditionCheck; }
    public void setConditionCheck(ConditionCheck conditionCheck) { mConditionCheck = conditionCheck; }
    public TransactWriteItem withConditionCheck(ConditionCheck conditionCheck) { mConditionCheck = conditionCheck; return this; }

    public Put getPut() { return mPut; }
    public void setPut(Put put) { mPut = put; }
    public TransactWriteItem withPut(Put put) { mPut = put; return this; }

    public Delete getDelete() { return mDelete; }
    public void setDelete(Delete delete) { mDelete = delete; }
    public TransactWriteItem withDelete(Delete delete) { mDelete = delete; return this; }

    public Update getUpdate() { return mUpdate; }
    public void setUpdate(Update update) { mUpdate = update; }
    public TransactWriteItem withUpdate(Update update) { mUpdate = update; return this; }

    @Override
    public String toString() {
        // Prints only the table name, the key or item, and the update expression of each action,
        // while the SDK class prints every set field of the nested objects, including condition
        // expressions and attribute maps.
        return "{" + (mConditionCheck == null ? "" : "ConditionCheck: {TableName: " + mConditionCheck.getTableName()
                + ",Key: " + mConditionCheck.getKey() + "},")
            + (mPut == null ? "" : "Put: {TableName: " + mPut.getTableName() + ",Item: " + mPut.getItem() + "},")
            + (mDelete == null ? "" : "Delete: {TableName: " + mDelete.getTableName() + ",Key: " + mDelete.getKey() + "},")
            + (mUpdate == null ? "" : "Update: {TableName: " + mUpdate.getTableName() + ",Key: " + mUpdate.getKey()
                + ",UpdateExpression: " + mUpdate.getUpdateExpression() + "},") + "}";
    }
}
