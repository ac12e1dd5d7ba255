package com.amazon.dax.client.dynamodbv2;

/**
 * Decides whether a failed request may be sent again, given the exception it failed with.
 */
public interface RetryHandler {
  boolean isRetryable(Exception e);
}
