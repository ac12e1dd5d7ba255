package com.amazon.dax.bits;

/**
 * The clock shared by the client, in milliseconds.
 */
public class LazyClock {
    private static final LazyClock cInstance = new LazyClock();

    public static LazyClock instance() {
        return cInstance;
    }

    private LazyClock() {
    }

    /**
     * Wall-clock milliseconds, so readings can jump either way when the system clock is set.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
