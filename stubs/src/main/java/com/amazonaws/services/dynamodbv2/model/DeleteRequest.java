// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class DeleteRequest {
    private Map<String, AttributeValue> mKey;

    public Map<String, AttributeValue> getKey() { return mKey; }
    public void setKey(Map<String, AttributeValue> key) { mKey = key; }
    public DeleteRequest withKey(Map<String, AttributeValue> key) { mKey = key; return this; }
}
