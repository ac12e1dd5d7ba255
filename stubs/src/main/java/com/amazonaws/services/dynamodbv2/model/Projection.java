// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;

public class Projection {
    private String mProjectionType;
    private List<String> mNonKeyAttributes;

    public String getProjectionType() { return mProjectionType; }
    public void setProjectionType(String projectionType) { mProjectionType = projectionType; }
    public Projection withProjectionType(String projectionType) { mProjectionType = projectionType; return this; }

    public List<String> getNonKeyAttributes() { return mNonKeyAttributes; }
    /**
     * Keeps the caller's list; the SDK setter copies it into a new ArrayList.
     */
    public void setNonKeyAttributes(List<String> nonKeyAttributes) { mNonKeyAttributes = nonKeyAttributes; }
    public Projection withNonKeyAttributes(List<String> nonKeyAttributes) { mNonKeyAttributes = nonKeyAttributes; return this; }
}
