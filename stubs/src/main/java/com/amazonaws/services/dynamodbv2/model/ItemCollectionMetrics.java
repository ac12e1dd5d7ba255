// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import java.util.List;
import java.util.Map;

public class ItemCollectionMetrics {
    private Map<String, AttributeValue> mItemCollectionKey;
    private List<Double> mSizeEstimateRangeGB;

    public Map<String, AttributeValue> getItemCollectionKey() { return mItemCollectionKey; }
    public void setItemCollectionKey(Map<String, AttributeValue> itemCollectionKey) { mItemCollectionKey = itemCollectionKey; }
    public ItemCollectionMetrics withItemCollectionKey(Map<String, AttributeValue> itemCollectionKey) { mItemCollectionKey = itemCollectionKey; return this; }

    public List<Double> getSizeEstimateRangeGB() { return mSizeEstimateRangeGB; }
    /**
     * The setter and with-method keep the caller's list; the SDK's copy it into a new ArrayList.
     */
    public void setSizeEstimateRangeGB(List<Double> sizeEstimateRangeGB) { mSizeEstimateRangeGB = sizeEstimateRangeGB; }
    public ItemCollectionMetrics withSizeEstimateRangeGB(List<Double> sizeEstimateRangeGB) { mSizeEstimateRangeGB = sizeEstimateRangeGB; return this; }
}
