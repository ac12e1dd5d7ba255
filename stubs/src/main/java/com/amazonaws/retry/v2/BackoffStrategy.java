// Stand-in for the SDK interface of this name, written from this project's callers.
package com.amazonaws.retry.v2;

/** Says how long to wait before the next attempt of a failed request. */
public interface BackoffStrategy {
    /** Returns the delay in milliseconds, given how many retries were already made. */
    long delayBeforeNextRetry(int retriesAttempted);
}
