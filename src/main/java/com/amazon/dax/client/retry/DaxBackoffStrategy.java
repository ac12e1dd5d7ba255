package com.amazon.dax.client.retry;

import com.amazonaws.retry.v2.BackoffStrategy;

/**
 * Exponential backoff: the delay doubles with each retry, from 100 ms up to a cap of 7000 ms, the
 * default maximum retry delay of ClientConfig.
 */
public class DaxBackoffStrategy implements BackoffStrategy {
  private static final long BASE_DELAY_MS = 100L;
  private static final long MAX_DELAY_MS = 7000L;

  @Override
  public long delayBeforeNextRetry(int retriesAttempted) {
    // The shift is capped at 16 so it cannot overflow. Retries 0 to 6 give 100 to 6400 ms, and
    // from 7 on (12800) the 7000 cap applies.
    return Math.min(MAX_DELAY_MS, BASE_DELAY_MS << Math.min(retriesAttempted, 16));
  }
}
