// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.Map;

/**
 * Compares by identity, as it lacks the SDK's equals, hashCode and toString.
 */
public class CancellationReason {
    private String mCode;
    private String mMessage;
    private Map<String, AttributeValue> mItem;

    public String getCode() { return mCode; }
    public void setCode(String code) { mCode = code; }
    public CancellationReason withCode(String code) { mCode = code; return this; }

    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }
    public CancellationReason withMessage(String message) { mMessage = message; return this; }

    public Map<String, AttributeValue> getItem() { return mItem; }
    public void setItem(Map<String, AttributeValue> item) { mItem = item; }
    public CancellationReason withItem(Map<String, AttributeValue> item) { mItem = item; return this; }
}
