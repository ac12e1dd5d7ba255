/*
 * Lets writes retry under the read rules, except that failures the utility marks as ambiguous are
 * never retried and a transaction still in progress is.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.client.utils.Utils;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

public class WriteRetryHandler extends ReadRetryHandler implements RetryHandler {
  private static final int[] ERROR_CODE_SEQUENCE_FOR_IO_TIMEOUT_EXCEPTION = new int[] {1,37,38,53};
  private static final int[] ERROR_CODE_SEQUENCE_FOR_DYNAMO_RESPONSE_DECODER_EXCEPTION = new int[] {1,37,38,55};

  public WriteRetryHandler(BackoffStrategy backoffStrategy, int maxRetries) {
    super(backoffStrategy, maxRetries);
  }

  @Override
  public boolean isRetryable(Exception e) {
    // A write that may already have been applied must not be repeated
    if (Utils.isWriteFailureAmbiguous(e)) {
      return false;
    }
    // Tested after the ambiguity check and before the inherited rules, so an in-progress
    // transaction is retried even where the parent would refuse it.
    if (e instanceof TransactionInProgressException) {
      return true;
    }
    return super.isRetryable(e);
  }
}
