package com.amazon.dax.client.cluster.failopen;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintains state regarding whether a backend is healthy or not based on the failures that occurred.
 * Marks a backend as unhealthy when the error counter exceeds mErrorCountForUnhealthy.
 */
public class HealthStatus {
  private static final Log LOG = LogFactory.getLog(HealthStatus.class);
  private final int mErrorCountForUnhealthy;
  private final String remoteAddress;
  private int mErrorCount = 0;
  private boolean mHealthy = true;
  private final ReentrantReadWriteLock healthStatusLock = new ReentrantReadWriteLock();

  public HealthStatus(int errorCountForUnhealthy, String remoteAddress) {
    this.mErrorCountForUnhealthy = errorCountForUnhealthy;
    this.remoteAddress = remoteAddress;
  }

  /**
   * Invoked on any read failures - this could be User-Actionable(like Validation exception), service errors,
   * Connection timeouts. On multiple consecutive read failures(above threshold),
   * marks the backend as unhealthy, so further routing will skip this backend.
   *
   * @param failureHandler is invoked when the backend has failed consecutively for mErrorCountForUnhealthy times.
   */
  public void onReadFailure(Runnable failureHandler) {
    healthStatusLock.writeLock().lock();
    try {
      // Failures on an already unhealthy backend are not counted; recovery comes only through a
      // health check, a purge or a reset.
      if (!mHealthy) {
        return;
      }
      mErrorCount++;

      // Unhealthy only once the count exceeds the threshold, e.g. a threshold of 5 trips on the
      // sixth consecutive failure.
      if (mErrorCount > mErrorCountForUnhealthy) {
        mHealthy = false;
        // The handler runs while the write lock is held, so it must not call back into this
        // HealthStatus from another thread.
        failureHandler.run();
        LOG.debug("Marking " + remoteAddress + " temporarily as unhealthy due to " + mErrorCount
          + " consecutive read failures");
      }
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }

  /**
   * Invoked on any read success and resets the failure counter to zero, if the failures were not greater than
   * mErrorCountForUnhealthy.
   *
   */
  public void onReadSuccess() {
    healthStatusLock.readLock().lock();
    try {
      // Cheap read-locked check so the common no-error case skips the write lock; an unhealthy
      // backend is not revived by a read success.
      if (mErrorCount == 0 || !mHealthy) {
        return;
      }
    } finally {
      healthStatusLock.readLock().unlock();
    }
    healthStatusLock.writeLock().lock();
    try {
      mErrorCount = 0;
      LOG.debug("Resetting the failure count of " + remoteAddress + " to zero on read success.");
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }

  /**
   * Invoked on successful health check; resets the failure counter to zero and marks the backend as healthy.
   *
   * @param successHandler is invoked when the health check is successful
   */
  public void onHealthCheckSuccess(Runnable successHandler) {
    healthStatusLock.readLock().lock();
    try {
      // Nothing to do when already healthy with no errors, so the success handler is not run then.
      if (mErrorCount == 0 && mHealthy) {
        return;
      }
    } finally {
      healthStatusLock.readLock().unlock();
    }

    healthStatusLock.writeLock().lock();
    try {
      mErrorCount = 0;
      if (!mHealthy) {
        mHealthy = true;
      }

      // The handler also runs when the backend was healthy with a non-zero error count.
      successHandler.run();
      LOG.debug("Marking " + remoteAddress + " as healthy. Resetting failureCount to 0");
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }

  /**
   * Invoked when the pool is purged for this backend and resets the health status to healthy.
   *
   * @param successHandler is invoked when the client purge succeeds.
   */
  public void onPurgeSuccess(Runnable successHandler) {
    healthStatusLock.writeLock().lock();
    try {
      mErrorCount = 0;
      mHealthy = true;
      successHandler.run();
      LOG.debug("Resetting health status of " + remoteAddress + " after a successful client purge");
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }

  /**
   * Invoked by Health Check task when the server side returns unhealthy, for which the Health check must fail.
   * Marks the backend as unhealthy.
   *
   * @param failureHandler is invoked when the health check fails.
   */
  public void onHealthCheckFailure(Runnable failureHandler) {
    healthStatusLock.readLock().lock();
    try {
      // A repeated failure on an unhealthy backend does not run the handler again.
      if (!mHealthy) {
        return;
      }
    } finally {
      healthStatusLock.readLock().unlock();
    }
    healthStatusLock.writeLock().lock();
    try {
      // Checked again under the write lock, as another failure may have marked it meanwhile.
      if (!mHealthy) {
        return;
      }
      mHealthy = false;
      failureHandler.run();
      LOG.debug("Marking " + remoteAddress + " temporarily as unhealthy due to failed endpoints validation check");
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }

  /**
   * Resets the health status to healthy and errors to zero.
   */
  public void resetHealthStatus() {
    healthStatusLock.writeLock().lock();
    try {
      // Unlike the other transitions, this runs no handler; callers rebuild routes themselves.
      mErrorCount = 0;
      mHealthy = true;
      LOG.debug("Resetting health status of " + remoteAddress + " to healthy with zero failures.");
    } finally {
      healthStatusLock.writeLock().unlock();
    }
  }
}
