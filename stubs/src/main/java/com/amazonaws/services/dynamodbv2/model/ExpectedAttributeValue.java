// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

/**
 * The SDK also has constructors taking a value or an exists flag, and an enum form of
 * withComparisonOperator; this stub has none of these.
 */
public class ExpectedAttributeValue {
    private AttributeValue mValue;
    private Boolean mExists;
    private String mComparisonOperator;
    private List<AttributeValue> mAttributeValueList;

    public AttributeValue getValue() { return mValue; }
    public void setValue(AttributeValue value) { mValue = value; }
    public ExpectedAttributeValue withValue(AttributeValue value) { mValue = value; return this; }

    public Boolean getExists() { return mExists; }
    public void setExists(Boolean exists) { mExists = exists; }
    public ExpectedAttributeValue withExists(Boolean exists) { mExists = exists; return this; }

    public String getComparisonOperator() { return mComparisonOperator; }
    public void setComparisonOperator(String comparisonOperator) { mComparisonOperator = comparisonOperator; }
    public ExpectedAttributeValue withComparisonOperator(String comparisonOperator) { mComparisonOperator = comparisonOperator; return this; }

    public List<AttributeValue> getAttributeValueList() { return mAttributeValueList; }
    public void setAttributeValueList(List<AttributeValue> attributeValueList) { mAttributeValueList = attributeValueList; }
    public ExpectedAttributeValue withAttributeValueList(List<AttributeValue> attributeValueList) { mAttributeValueList = attributeValueList; return this; }
}
