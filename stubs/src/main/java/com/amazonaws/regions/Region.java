// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.regions;

public class Region {
    private final String mName;

    public Region(String name) {
        mName = name;
    }

    public String getName() { return mName; }
}
