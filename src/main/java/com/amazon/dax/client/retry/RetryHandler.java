package com.amazon.dax.client.retry;

import com.amazonaws.AmazonClientException;

/**
 * Decides whether a failed request may be sent again, given the exception it failed with.
 * A handler serves one operation: it counts its attempts and keeps its last failure.
 */
public interface RetryHandler {
  boolean isRetryable(Exception e);

  /** Called before each attempt, the first included. */
  void beforeRequest();

  /** Records the failure of the current attempt. */
  void onException(AmazonClientException ex);

  /** True when the recorded failure is retryable and retries are left. */
  boolean canRetry();

  /** The failure recorded last. */
  AmazonClientException lastException();

  /** Sleeps as long as the backoff strategy says for the retry to come. */
  void pauseBeforeRetry();
}
