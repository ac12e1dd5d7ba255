package com.amazon.dax.client.dynamodbv2;

import java.io.IOException;

/**
 * Wraps the listener for read operations. Reads always report pool timeouts, so this wrapper
 * never counts as a standard route manager.
 */
public class ExceptionListenerRead implements ExceptionListener {
    /**
     * May be null, in which case every callback does nothing.
     */
    protected final ExceptionListener mDelegate;

    public ExceptionListenerRead(final ExceptionListener delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean isStandardRouteManagerType() {
        // Always false, whatever the delegate reports, so reads never skip pool timeouts.
        return false;
    }

    @Override
    public void onSuccess() {
        if (mDelegate != null) {
            mDelegate.onSuccess();
        }
    }

    @Override
    public void onIoException(final IOException e) {
        if (mDelegate != null) {
            mDelegate.onIoException(e);
        }
    }
}
