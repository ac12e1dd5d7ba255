// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
