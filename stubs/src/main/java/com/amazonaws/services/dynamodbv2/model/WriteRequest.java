// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * The SDK class also has constructors taking a PutRequest or a DeleteRequest; this stub has only
 * the default one.
 */
public class WriteRequest {
    private PutRequest mPutRequest;
    private DeleteRequest mDeleteRequest;

    public PutRequest getPutRequest() { return mPutRequest; }
    public void setPutRequest(PutRequest putRequest) { mPutRequest = putRequest; }
    public WriteRequest withPutRequest(PutRequest putRequest) { mPutRequest = putRequest; return this; }

    public DeleteRequest getDeleteRequest() { return mDeleteRequest; }
    public void setDeleteRequest(DeleteRequest deleteRequest) { mDeleteRequest = deleteRequest; }
    public WriteRequest withDeleteRequest(DeleteRequest deleteRequest) { mDeleteRequest = deleteRequest; return this; }

    @Override
    public String toString() {
        return "{" + (mPutRequest == null ? "" : "PutRequest: {Item: " + mPutRequest.getItem() + "},")
            + (mDeleteRequest == null ? "" : "DeleteRequest: {Key: " + mDeleteRequest.getKey() + "},") + "}";
    }
}
