// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

public class StreamSpecification {
    private Boolean mStreamEnabled;
    private String mStreamViewType;

    public Boolean getStreamEnabled() { return mStreamEnabled; }
    public void setStreamEnabled(Boolean streamEnabled) { mStreamEnabled = streamEnabled; }
    public StreamSpecification withStreamEnabled(Boolean streamEnabled) { mStreamEnabled = streamEnabled; return this; }

    public String getStreamViewType() { return mStreamViewType; }
    /**
     * Only a String is accepted here; the SDK class also has an overload taking the StreamViewType
     * enum.
     */
    public void setStreamViewType(String streamViewType) { mStreamViewType = streamViewType; }
    public StreamSpecification withStreamViewType(String streamViewType) { mStreamViewType = streamViewType; return this; }
}
