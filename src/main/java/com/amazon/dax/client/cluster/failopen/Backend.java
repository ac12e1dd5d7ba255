package com.amazon.dax.client.cluster.failopen;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.SessionVersion;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ExceptionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One node of a fail-open {@link Cluster}. Its client is made at once, so the node is routed to
 * from the next rebuild; its {@link HealthStatus} takes it out of the routes after read failures
 * or a failed health check and puts it back after a successful one.
 */
class Backend implements ExceptionListener {
  /**
   * Runs the health checks of all backends and, after them, the route changes their results
   * cause, outside the HealthStatus lock.
   */
  private static final ScheduledExecutorService cHealthChecks = Executors.newSingleThreadScheduledExecutor(Backend::newThread);
  /** Runs the endpoints calls of the health checks, so that a check can time out. */
  private static final ExecutorService cProbes = Executors.newCachedThreadPool(Backend::newThread);

  private final Cluster mCluster;
  private final InetSocketAddress mAddr;
  private final HealthStatus mHealthStatus;
  private final AmazonDaxClient mClient;
  private final long mHealthCheckTimeoutMs;
  private final ScheduledFuture<?> mHealthCheck;
  private volatile ServiceEndpoint mEndpoint;
  private volatile boolean mClosed;

  Backend(Cluster cluster, ServiceEndpoint ep, int errorCountForUnhealthy, long healthCheckIntervalMs,
      long healthCheckTimeoutMs, HealthStatus healthStatus) throws IOException {
    mCluster = cluster;
    mEndpoint = ep;
    mAddr = Cluster.toAddr(ep);
    // Without a given status, the backend keeps its own.
    mHealthStatus = healthStatus != null ? healthStatus : new HealthStatus(errorCountForUnhealthy, mAddr.toString());
    mHealthCheckTimeoutMs = healthCheckTimeoutMs;
    mClient = cluster.newClient(mAddr, SessionVersion.create(), null, this);
    // All backends share one health thread and fixed-delay runs. A check therefore never overlaps
    // the next, and a slow one, bounded by the timeout, delays the checks of every backend. The
    // first check comes one interval after creation.
    mHealthCheck = cHealthChecks.scheduleWithFixedDelay(this::checkHealth, healthCheckIntervalMs,
        healthCheckIntervalMs, TimeUnit.MILLISECONDS);
  }

  private static Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.setName("DaxBackend-health-check-" + t.getId());
    return t;
  }

  InetSocketAddress addr() {
    return mAddr;
  }

  boolean leader() {
    return mEndpoint.role() == ServiceEndpoint.Role.LEADER;
  }

  AmazonDaxClient client() {
    return mClient;
  }

  /**
   * Takes the new data of this backend's endpoint.
   *
   * @return true when the node's role changed, so the routes must be rebuilt
   */
  boolean update(ServiceEndpoint ep) {
    boolean wasLeader = leader();
    mEndpoint = ep;
    // Only a role change asks for a rebuild; other endpoint fields are stored without one.
    return wasLeader != leader();
  }

  void resetHealthStatus() {
    mHealthStatus.resetHealthStatus();
  }

  void close() {
    // Set before cancelling. A check already running still finishes, and later then drops the
    // route change it queued.
    mClosed = true;
    mHealthCheck.cancel(false);
    mClient.shutdown();
  }

  /** The health check asks the node for the cluster's endpoints, as fail-open validation does. */
  private void checkHealth() {
    // The call runs on a probe thread, so the single health thread waits at most the timeout.
    Future<?> check = cProbes.submit(mClient::endpoints);
    try {
      check.get(mHealthCheckTimeoutMs, TimeUnit.MILLISECONDS);
      mHealthStatus.onHealthCheckSuccess(() -> later(() -> mCluster.addRoute(this)));
    } catch (InterruptedException e) {
      // An interrupt counts as neither success nor failure, and the probe is left running.
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      // A timeout or any exception from the call counts as a failed check. cancel(true) interrupts
      // a probe that is still running.
      check.cancel(true);
      mHealthStatus.onHealthCheckFailure(() -> later(() -> mCluster.removeRoute(this)));
    }
  }

  /** Queues a route change, which a closed backend no longer makes. */
  private void later(Runnable change) {
    cHealthChecks.execute(() -> {
      if (!mClosed) {
        change.run();
      }
    });
  }

  @Override
  public String toString() {
    return mAddr.toString();
  }

  @Override
  public boolean isStandardRouteManagerType() {
    return false;
  }

  @Override
  public void onSuccess() {
    mHealthStatus.onReadSuccess();
  }

  @Override
  public void onIoException(IOException e) {
    mHealthStatus.onReadFailure(() -> later(() -> mCluster.removeRoute(this)));
  }
}
