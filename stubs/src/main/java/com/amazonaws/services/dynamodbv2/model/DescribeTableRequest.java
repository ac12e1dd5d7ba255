// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;

public class DescribeTableRequest extends AmazonWebServiceRequest {
    private String mTableName;

    public DescribeTableRequest() {
    }

    public DescribeTableRequest(String tableName) {
        mTableName = tableName;
    }

    public String getTableName() { return mTableName; }
    public void setTableName(String tableName) { mTableName = tableName; }
    public DescribeTableRequest withTableName(String tableName) { mTableName = tableName; return this; }
}
