package com.amazon.dax.client.dynamodbv2;

/**
 * Wraps the listener for table and metadata operations, which treat pool timeouts as writes do.
 */
public class ExceptionListenerNonItem extends ExceptionListenerWrite {
    /**
     * Behaves exactly like a write listener. The flag passed in decides whether pool timeouts are
     * skipped.
     */
    public ExceptionListenerNonItem(final ExceptionListener delegate, final boolean isStandardRouteManagerType) {
        super(delegate, isStandardRouteManagerType);
    }
}
