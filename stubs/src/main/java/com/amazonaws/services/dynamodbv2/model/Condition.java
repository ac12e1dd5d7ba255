// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

/**
 * Compares by identity, as it lacks the SDK's equals, hashCode and toString.
 */
public class Condition {
    private String mComparisonOperator;
    private List<AttributeValue> mAttributeValueList;

    public String getComparisonOperator() { return mComparisonOperator; }
    public void setComparisonOperator(String comparisonOperator) { mComparisonOperator = comparisonOperator; }
    public Condition withComparisonOperator(String comparisonOperator) { mComparisonOperator = comparisonOperator; return this; }

    public List<AttributeValue> getAttributeValueList() { return mAttributeValueList; }
    public void setAttributeValueList(List<AttributeValue> attributeValueList) { mAttributeValueList = attributeValueList; }
    public Condition withAttributeValueList(List<AttributeValue> attributeValueList) { mAttributeValueList = attributeValueList; return this; }
}
