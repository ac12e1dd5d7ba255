// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class AttributeValueUpdate {
    private AttributeValue mValue;
    private String mAction;

    public AttributeValue getValue() { return mValue; }
    public void setValue(AttributeValue value) { mValue = value; }
    public AttributeValueUpdate withValue(AttributeValue value) { mValue = value; return this; }

    public String getAction() { return mAction; }
    public void setAction(String action) { mAction = action; }
    public AttributeValueUpdate withAction(String action) { mAction = action; return this; }
}
