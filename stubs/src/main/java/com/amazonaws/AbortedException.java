// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

/** Thrown when a wait is interrupted. */
public class AbortedException extends AmazonClientException {
    /**
     * This stub inherits isRetryable as true, unlike the SDK, which returns false.
     */
    public AbortedException(Throwable cause) {
        super(cause);
    }
}
