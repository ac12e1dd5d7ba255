// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Equality is identity here; the SDK compares fields.
 */
public class ListTablesRequest extends AmazonWebServiceRequest {
    private String mExclusiveStartTableName;
    private Integer mLimit;

    public ListTablesRequest() {
    }

    public ListTablesRequest(String exclusiveStartTableName) {
        mExclusiveStartTableName = exclusiveStartTableName;
    }

    public ListTablesRequest(String exclusiveStartTableName, Integer limit) {
        mExclusiveStartTableName = exclusiveStartTableName;
        mLimit = limit;
    }

    public String getExclusiveStartTableName() { return mExclusiveStartTableName; }
    public void setExclusiveStartTableName(String exclusiveStartTableName) { mExclusiveStartTableName = exclusiveStartTableName; }
    public ListTablesRequest withExclusiveStartTableName(String exclusiveStartTableName) { mExclusiveStartTableName = exclusiveStartTableName; return this; }

    public Integer getLimit() { return mLimit; }
    public void setLimit(Integer limit) { mLimit = limit; }
    public ListTablesRequest withLimit(Integer limit) { mLimit = limit; return this; }
}
