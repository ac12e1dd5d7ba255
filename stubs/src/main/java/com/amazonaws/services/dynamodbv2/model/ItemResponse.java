// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

public class ItemResponse {
    private Map<String, AttributeValue> mItem;

    public Map<String, AttributeValue> getItem() { return mItem; }
    public void setItem(Map<String, AttributeValue> item) { mItem = item; }
    public ItemResponse withItem(Map<String, AttributeValue> item) { mItem = item; return this; }
}
