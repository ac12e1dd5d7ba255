// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Compares by identity, lacking the SDK's equals and hashCode; toString prints null for unset
 * fields, which the SDK omits.
 */
public class AttributeDefinition {
    private String mAttributeName;
    private String mAttributeType;

    public AttributeDefinition() {
    }

    public AttributeDefinition(String attributeName, String attributeType) {
        mAttributeName = attributeName;
        mAttributeType = attributeType;
    }

    public String getAttributeName() { return mAttributeName; }
    public void setAttributeName(String attributeName) { mAttributeName = attributeName; }
    public AttributeDefinition withAttributeName(String attributeName) { mAttributeName = attributeName; return this; }

    public String getAttributeType() { return mAttributeType; }
    public void setAttributeType(String attributeType) { mAttributeType = attributeType; }
    public AttributeDefinition withAttributeType(String attributeType) { mAttributeType = attributeType; return this; }

    @Override
    public String toString() {
        return "{AttributeName: " + mAttributeName + ",AttributeType: " + mAttributeType + "}";
    }
}
