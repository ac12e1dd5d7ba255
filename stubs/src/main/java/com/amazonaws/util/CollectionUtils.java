// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.util;

import java.util.Collection;

public class CollectionUtils {
    public static <T> boolean isNullOrEmpty(Collection<T> c) {
        return c == null || c.isEmpty();
    }
}
