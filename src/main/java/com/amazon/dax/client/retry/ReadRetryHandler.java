/*
 * Decides, for one operation, whether a failed read may be sent again, and waits between attempts.
 * The caller calls beforeRequest before each attempt and onException on each failure, then asks
 * canRetry and, if it is true, calls pauseBeforeRetry. The attempt count and the last exception
 * are the state these calls share.
 */
package com.amazon.dax.client.retry;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;

public class ReadRetryHandler implements RetryHandler {
  private final BackoffStrategy mBackoffStrategy;
  private final int mMaxRetries;
  /**
   * Starts at zero and only grows, so one handler covers one operation; after the first
   * beforeRequest it is 1.
   */
  private int mAttempts;
  private AmazonClientException mLastException;

  public ReadRetryHandler(BackoffStrategy backoffStrategy, int maxRetries) {
    mBackoffStrategy = backoffStrategy;
    mMaxRetries = maxRetries;
  }

  @Override
  public void beforeRequest() {
    mAttempts++;
  }

  @Override
  public void onException(AmazonClientException ex) {
    mLastException = ex;
  }

  /**
   * With maxRetries 2, failures leave mAttempts at 1 and then 2, and both allow a retry; a third
   * failure gives 3, so this returns false.
   */
  @Override
  public boolean canRetry() {
    // The first attempt is not a retry, so maxRetries failures in a row still leave one more.
    return mAttempts <= mMaxRetries && isRetryable(mLastException);
  }

  @Override
  public AmazonClientException lastException() {
    return mLastException;
  }

  @Override
  public void pauseBeforeRetry() {
    try {
      // The retry index starts at zero: after the first attempt fails mAttempts is 1, so the first
      // pause asks for index 0.
      Thread.sleep(mBackoffStrategy.delayBeforeNextRetry(mAttempts - 1));
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller and ends the operation with an unchecked
      // exception instead of retrying.
      Thread.currentThread().interrupt();
      throw new AbortedException(e);
    }
  }

  @Override
  public boolean isRetryable(Exception e) {
    // DAX errors, either thrown directly or wrapped in a client exception
    if (e instanceof DaxServiceException
        || (e instanceof AmazonClientException
               && e.getCause() != null
               && e.getCause() instanceof DaxServiceException)) {
      DaxServiceException dse = e instanceof DaxServiceException
          ? (DaxServiceException) e : (DaxServiceException) e.getCause();
      // The 503 status counts only when an error code is present; the exception's own retryable
      // flag counts either way.
      return (dse.getErrorCode() != null
                 && (dse.getErrorCode().equals(DynamoNumerals.ErrorCodes.THROTTLING_ERROR.mErrorCode)
                        || dse.getStatusCode() == 503))
                 || dse.isRetryable();
    }
    // Service errors are retried only on server faults, throttling or unavailability
    if (e instanceof AmazonServiceException) {
      AmazonServiceException ase = (AmazonServiceException) e;
      return (e instanceof InternalServerErrorException
          || e instanceof LimitExceededException
          || e instanceof ProvisionedThroughputExceededException
          || (ase.getErrorCode() != null
                 && ase.getErrorCode().equals(DynamoNumerals.ErrorCodes.THROTTLING_ERROR.mErrorCode))
          || ase.getStatusCode() == 503);
    }
    if (e instanceof AmazonClientException) {
      AmazonClientException ace = (AmazonClientException) e;
      return ace.isRetryable();
    }
    // Anything outside the client exception family, null included, is retryable, so canRetry
    // before any recorded failure depends on the count alone.
    return true;
  }
}
