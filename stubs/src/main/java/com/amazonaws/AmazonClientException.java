// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws;

/** Unchecked base of every client and service error. */
public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(Throwable cause) {
        super(cause);
    }

    /** Client errors may be retried unless a subclass says otherwise. */
    public boolean isRetryable() {
        return true;
    }
}
