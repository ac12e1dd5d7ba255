package com.amazon.dax.client.dynamodbv2;

/**
 * Wraps the listener for write operations, which skip pool timeouts when the listener is a
 * standard route manager.
 */
public class ExceptionListenerWrite extends ExceptionListenerRead {
    private final boolean mIsStandardRouteManagerType;

    public ExceptionListenerWrite(final ExceptionListener delegate, final boolean isStandardRouteManagerType) {
        super(delegate);
        mIsStandardRouteManagerType = isStandardRouteManagerType;
    }

    @Override
    public boolean isStandardRouteManagerType() {
        // Reports the flag given at construction rather than asking the delegate, so the caller
        // decides per operation.
        return mIsStandardRouteManagerType;
    }
}
