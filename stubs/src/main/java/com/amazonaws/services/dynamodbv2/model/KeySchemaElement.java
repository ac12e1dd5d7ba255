// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class KeySchemaElement {
    private String mAttributeName;
    private String mKeyType;

    public String getAttributeName() { return mAttributeName; }
    public void setAttributeName(String attributeName) { mAttributeName = attributeName; }
    public KeySchemaElement withAttributeName(String attributeName) { mAttributeName = attributeName; return this; }

    public String getKeyType() { return mKeyType; }
    public void setKeyType(String keyType) { mKeyType = keyType; }
    public KeySchemaElement withKeyType(String keyType) { mKeyType = keyType; return this; }
}
