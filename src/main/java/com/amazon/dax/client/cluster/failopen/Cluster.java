package com.amazon.dax.client.cluster.failopen;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.Connector;
import com.amazon.dax.client.DaxConnector;
import com.amazon.dax.client.DaxConnectorBase;
import com.amazon.dax.client.DaxHostnameVerifier;
import com.amazon.dax.client.DaxTlsConnector;
import com.amazon.dax.client.HostPort;
import com.amazon.dax.client.SessionVersion;
import com.amazon.dax.client.SocketTubePool;
import com.amazon.dax.client.cluster.Router;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ClientConfig;
import com.amazon.dax.client.dynamodbv2.ClusterManager;
import com.amazon.dax.client.dynamodbv2.DaxClient;
import com.amazon.dax.client.dynamodbv2.DaxClientManufacturer;
import com.amazon.dax.client.dynamodbv2.ExceptionListener;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.utils.Utils;
import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A non-DDB specific cluster client which manages connecting and refreshing endpoints.
 */
public class Cluster implements ClusterManager, Closeable {

  private static final Log LOG = LogFactory.getLog(Cluster.class);

  private static final long REPLICATION_NOT_ENABLED = -1;
  private static final long NO_LEADER = 0;

  private final Map<InetSocketAddress, Backend> mBackends = new ConcurrentHashMap<>();
  private final Set<SocketTubePool> mPools = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<SocketTubePool,Boolean>()));
  private Set<ServiceEndpoint> mCfg;
  private final boolean mIsEncrypted;
  private final HostPort[] mSeeds;
  private final DaxHostnameVerifier mHostnameVerifier;
  private Source mSource;
  private final RouteManager mRouteManager;
  private volatile DaxClientManufacturer mManufacturer;
  private volatile boolean mClosed;

  private final ScheduledExecutorService mScheduler;
  private final long mUpdateRateNs;
  private final long mUpdateThresholdNs;
  private long mLastUpdate;
  private final long mHealthCheckInterval;
  private final long mHealthCheckTimeout;
  private final int mReadTimeoutMs;
  private final int mMaxPendingConnectsPerHost;
  private final int mErrorCountForUnhealthy;
  private final long mReapIdleConnectionDelayNs;
  private final int mMinIdleConnectionSize;
  private final int mConnectTimeoutMs;

  private ScheduledFuture<?> mRefreshJob;
  private ScheduledFuture<?> mReapJob;
  private final Connector mConnector;
  private final AWSCredentialsProvider mProvider;
  private volatile String mRegion;

  private final ClusterHealthGate mHealth;

  /**
   * Helper to assist in waiting for replication to recover from read failures.
   */
  private static final class ClusterHealthGate {
    private final Cluster mCluster;
    private final Lock mLock = new ReentrantLock();
    private final Condition mClusterHealthy = mLock.newCondition();
    private final Callable<Boolean> mAsCallable;
    private ScheduledFuture<?> mJob;
    private long mLastUpdate;
    private volatile long mLeaderSessionId;
    private int mGeneration;

    /**
     * Creates a ClusterHealthGate.
     * @param cluster my cluster
     */
    public ClusterHealthGate(Cluster cluster) {
      mCluster = cluster;
      // Start the last-update stamp just past the threshold so the first waitForNewLeader call may
      // schedule a refresh at once instead of waiting a full threshold.
      mLastUpdate = System.nanoTime() - cluster.mUpdateThresholdNs - 1;
      mAsCallable = new Callable<Boolean>() {
        @Override
        public Boolean call() throws IOException {
          return tryRefresh();
        }
      };
    }

    /**
     * Attempts to refresh the cluster.
     * @return true
     * @throws IOException if refresh fails
     */
    private Boolean tryRefresh() throws IOException {
      // Forced so the cluster-level rate limit in refresh does not skip it; this gate throttles
      // with its own mLastUpdate instead.
      mCluster.refresh(true);
      return Boolean.TRUE;
    }

    /**
     * Gets the current leader for the cluster.
     * @return the current leader's sessionId
     */
    public long currentLeader() {
      // Read without the lock; the field is volatile, so callers see the latest leader recorded by
      // newLeader.
      return mLeaderSessionId;
    }

    /**
     * Once the cluster has been notified of a leader change, we need to record the new leader.
     * @param newLeaderSessionId new leader sessionId
     */
    public void newLeader(long newLeaderSessionId) {
      // Every call bumps or resets mGeneration and wakes all waiters, so waiters always re-check
      // their loop condition after any cluster update.
      mLock.lock();
      try {
        long oldLeaderSessionId = mLeaderSessionId;
        // The same leader reported again still counts as news: raising the generation releases
        // waiters that were blocked on this leader.
        if (oldLeaderSessionId == newLeaderSessionId) {
          // cmds can be here too. So if the leader is stable, then any cmd knows that the current leader should be healthy
          // we treat it like a successive sprays of mark unhealthy
          mGeneration++;
        } else {
          mLeaderSessionId = newLeaderSessionId;
          mGeneration = 0;
        }
      } finally {
        // Signalled in finally so waiters are woken even if the update throws, and before unlock
        // because Condition.signalAll requires the lock to be held.
        mClusterHealthy.signalAll();
        mLock.unlock();
      }
    }

    /**
     * Waits for the cluster to notify that it has a new leader.
     * Since the cluster may not actually be notified of a new leader by the time this method returns, the method
     * returns normally.
     * Proactively triggers a refresh if one isn't scheduled
     * Notice that we are comparing session ids instead of physical nodes
     * @param leaderSessionId session id of the old leader
     * @param time amount of time to wait
     * @param unit unit of time to wait
     * @throws InterruptedException if interrupted
     */
    public void waitForNewLeader(long leaderSessionId, long time, TimeUnit unit) throws InterruptedException {
      if (time <= 0) {
        return;
      }
      // Unlocked fast path on the volatile field; the check is repeated under the lock because the
      // leader may change in between.
      if (mLeaderSessionId != leaderSessionId) {
        // we're good, someone else has already updated
        return;
      }

      mLock.lock();
      try {
        // The generation at arrival lets the loop end on any later newLeader call, even when the
        // leader id has not changed.
        int arrivalGeneration = mGeneration;
        long newLeaderSessionId = mLeaderSessionId;
        if (newLeaderSessionId != leaderSessionId || mCluster.mClosed) {
          // we're good, someone else has already updated
          return;
        }

        long nanos = unit.toNanos(time);
        // Stops on timeout, when replication is disabled (-1), or when a real leader (not 0)
        // different from the old one appears, or when the generation moves on.
        while (nanos > 0 && newLeaderSessionId != REPLICATION_NOT_ENABLED
            && (newLeaderSessionId == NO_LEADER || newLeaderSessionId == leaderSessionId)
            && arrivalGeneration == mGeneration) {
          // At most one refresh job runs at a time; a finished job is cleared so a new one can be
          // scheduled.
          if (mJob == null || mJob.isDone()) {
            // we don't have a running job
            mJob = null;
            long now = System.nanoTime();
            // Refreshes started from here are throttled to one per mUpdateThresholdNs, so many
            // waiting readers cannot start a burst of reconnects.
            if (now - mLastUpdate > mCluster.mUpdateThresholdNs) {
              // we can run, but still need to throttle reconnect attempts
              mJob = mCluster.mScheduler.schedule(mAsCallable, 0, TimeUnit.NANOSECONDS);
              mLastUpdate = now;
            }
            // if we can't attempt to connect, we can still wait for the refresh thread to update the cluster
          }
          // awaitNanos returns the time left, so spurious wakeups do not extend the total wait
          // beyond the caller's budget.
          nanos = mClusterHealthy.awaitNanos(nanos);
          newLeaderSessionId = mLeaderSessionId;
        }
      } finally {
        mLock.unlock();
      }
    }
  }

  /**
   * Creates a new cluster client.
   *
   * @param config the configuration for the endpoint(s)
   * @param manufacturer the client manufacturer
   */
  public Cluster(ClientConfig config, DaxClientManufacturer manufacturer) {
    this(config, null, null, manufacturer);
  }

  /**
   *
   * Auto-configure the cluster client. For testing, use Autoconf otherwise. This service is the cluster
   * config service.
   * @param config common cluster config
   * @param src source of configuration
   * @param manufacturer DaxClientManufacturer implementation
   */
  Cluster(ClientConfig config, Source src, DaxClientManufacturer manufacturer) {
    this(config, src, null, manufacturer);
  }

  Cluster(final ClientConfig config, Source src, Connector connector, final DaxClientManufacturer manufacturer) {
    this.mSeeds = config.getHostPorts();
    this.mHostnameVerifier = config.getHostVerifier();
    mProvider = config.getCredentialsProvider();
    mUpdateRateNs = config.getClusterUpdateInterval();
    mUpdateThresholdNs = config.getClusterUpdateThreshold();
    mReadTimeoutMs = (int)TimeUnit.NANOSECONDS.toMillis(config.getRequestTimeout());
    mMaxPendingConnectsPerHost = config.getMaxPendingConnectsPerHost();
    mErrorCountForUnhealthy = config.getUnhealthyConsecutiveErrorCount();
    mReapIdleConnectionDelayNs = config.getIdleConnectionTimeout();
    mMinIdleConnectionSize = config.getMinIdleConnectionSize();
    mConnectTimeoutMs = (int)TimeUnit.NANOSECONDS.toMillis(config.getConnectTimeout());
    // Without an explicit source, configuration is discovered from the seed host ports.
    mSource = src != null ? src : Source.autoconf(this, mSeeds);
    mRegion = config.getRegion();
    mIsEncrypted = config.isEncrypted();
    mConnector = connector != null ? connector : new Connector(mConnectTimeoutMs, config.getThreadKeepAlive());
    mHealthCheckInterval = TimeUnit.NANOSECONDS.toMillis(config.getHealthCheckInterval());
    mHealthCheckTimeout = TimeUnit.NANOSECONDS.toMillis(config.getHealthCheckTimeout());
    mHealth = new ClusterHealthGate(this);
    this.mManufacturer = manufacturer;
    // A core size of 0 together with allowCoreThreadTimeOut lets idle threads die after the
    // keep-alive; daemon threads never keep the JVM running.
    mScheduler = Executors.newScheduledThreadPool(0, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r);
          t.setDaemon(true);
          t.setName("DaxClient-" + t.getId());
          return t;
        }
      });
    // Executors.newScheduledThreadPool() returns ScheduledThreadPoolExecutor
    // ScheduledThreadPoolExecutor extends ThreadPoolExecutor
    if (mScheduler instanceof ThreadPoolExecutor) {
      ThreadPoolExecutor tpe = (ThreadPoolExecutor)mScheduler;
      tpe.setKeepAliveTime(config.getThreadKeepAlive(), TimeUnit.NANOSECONDS);
      tpe.allowCoreThreadTimeOut(true);
    }
    if (mScheduler instanceof ScheduledThreadPoolExecutor) {
      // removing cancelled tasks from the queue keeps them from holding on to heap
      ScheduledThreadPoolExecutor stpe = (ScheduledThreadPoolExecutor)mScheduler;
      stpe.setRemoveOnCancelPolicy(true);
    }
    this.mRouteManager = new RouteManager();
  }

  /**
   * start up the cluster client and at least wait for one connection to be established
   * @throws IOException on failure
   */
  @Override
  public void startup() throws IOException {
    startup(1);
  }

  /**
   * start up the cluster client
   * @param minimumHealthy minimum amount of nodes that can be healthy
   * @throws IOException on failure
   */
  public void startup(int minimumHealthy) throws IOException {
    // Holding the monitor keeps close from interleaving with job scheduling; close sets mClosed
    // under the same monitor.
    synchronized (this) {
      if (mClosed) {
        throw new IllegalStateException("closed");
      }
      if (mSource == null) {
        mSource = Source.autoconf(this, mSeeds);
      }

      mReapJob = mScheduler.scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          try {
            if (!mClosed) {
              reapIdleConnections();
            }
          } catch (Throwable t) {
            LOG.warn("caught exception during idle connection reaping: " + t, t);
          }
        }
      }, mReapIdleConnectionDelayNs, mReapIdleConnectionDelayNs, TimeUnit.NANOSECONDS);

      // The refresh period is randomised by plus or minus a quarter and never below one second,
      // e.g. 4s becomes 3s to 5s.
      final long refreshIntervalNs = Math.max(TimeUnit.SECONDS.toNanos(1), jitter(mUpdateRateNs));
      mRefreshJob = mScheduler.scheduleWithFixedDelay(
          new Runnable() {
        // One failure is kept silent; only a second consecutive failure is logged, with the
        // earlier one attached as suppressed, and the state then resets.
        Throwable lastError;
        @Override
        public void run() {
          try {
            if (!mClosed) {
              refresh(true);
              lastError = null;
            }
          } catch (Throwable t) {
            if (lastError != null) {
              if (lastError != t) {
                t.addSuppressed(lastError);
              }
              LOG.warn("caught exception during cluster refresh: " + t, t);
              lastError = null;
            } else {
              lastError = t;
            }
          }
        }
      }, refreshIntervalNs, refreshIntervalNs, TimeUnit.NANOSECONDS);

      try {
        refresh();
      } catch (DaxServiceException e) {
        int[] errCodes =  e.getCodeSeq();
        // Only the error sequence with 23 at index 1 and 31 at index 2, logged here as an auth
        // failure, is tolerated; startup then returns without waiting for routes. Any other
        // service error is rethrown.
        if (errCodes == null || errCodes.length < 3 || errCodes[1] != 23 || errCodes[2] != 31) {
          throw e;
        }
        LOG.warn("Auth exception while starting up cluster client:" + e, e);
        minimumHealthy = 0;
      }
    }
    if (minimumHealthy <= 0) {
      return;
    }
    // Called outside the synchronized block above, but waitForRoutes is itself synchronized and
    // waits on this monitor, which rebuildAllRoutes notifies.
    waitForRoutes(minimumHealthy, 1);
    LOG.info("connected to cluster endpoints: " + mBackends.values());
  }

  @Override
  public void waitForRecovery(long leaderSessionId, long time, TimeUnit unit) {
    try {
      mHealth.waitForNewLeader(leaderSessionId, time, unit);
    } catch (InterruptedException e) {
      // Restore the interrupt flag before converting to the unchecked AbortedException so callers
      // can still see the interruption.
      Thread.currentThread().interrupt();
      throw new AbortedException(e);
    }
  }

  @Override
  public long getLeaderSessionId() {
    return mHealth.currentLeader();
  }

  /**
   * Waits until the cluster has at least size routes.
   *
   * @param minimum number of routes to wait for
   * @param leadersMin number of leaders to wait for
   * @throws IOException if waiting fails
   */
  synchronized void waitForRoutes(int minimum, int leadersMin) throws IOException {
    // The wait budget is the request timeout, measured against a fixed deadline so repeated
    // wakeups do not extend it.
    long timeoutMs = mReadTimeoutMs;
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    Router<AmazonDaxClient> routes;
    // Needs enough routes in total and enough leaders; a null router counts as not ready.
    while ((routes = mRouteManager.getAllRoutes()) == null || routes.size() < minimum || routes.leadersCount() < leadersMin) {
      timeoutMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
      if (timeoutMs <= 0) {
        throw new IOException("Not enough endpoints connected");
      }
      try {
        this.wait(timeoutMs);
      } catch (InterruptedException ie) {
        throw new InterruptedIOException();
      }
    }
  }

  /**
   * Refresh the cluster configuration.
   *
   * @throws IOException if refresh fails
   */
  public void refresh() throws IOException {
    refresh(false);
  }

  /**
   * Refresh the cluster configuration (rate limited).
   *
   * @throws IOException if refresh fails
   */
  public void refresh(boolean forced) throws IOException {
    Source src;
    synchronized (this) {
      long now = System.nanoTime();
      // Unforced calls within mUpdateThresholdNs of the last refresh are dropped; a null source or
      // a closed cluster makes this a no-op.
      if (mClosed || ((now - mLastUpdate < mUpdateThresholdNs) && !forced) || (src = mSource) == null) {
        return;
      }
      mLastUpdate = now;
    }
    // The source refresh runs outside the monitor so slow network calls do not block waitForRoutes
    // or close.
    src.refresh();
  }

  /**
   * update the list of endpoints we're talking to from the Source's refresh
   * @param cfg the new configuration
   * @throws IOException on failure
   */
  public void update(Set<ServiceEndpoint> cfg) throws IOException {
    // A null or empty configuration is ignored, so existing backends stay in place when discovery
    // returns nothing.
    if (cfg != null && cfg.size() > 0) {
      if (LOG.isDebugEnabled()) {
        if (mCfg == null || mCfg.isEmpty()) {
          LOG.debug("Initializing service endpoints to " + Utils.serviceEndpointsToString(cfg));
        }
        else {
          LOG.debug("Updating service endpoints from " + Utils.serviceEndpointsToString(mCfg) + " to " + Utils.serviceEndpointsToString(cfg));
        }
      }
      mCfg = cfg;
      updateEndpoints();
    }
  }

  private synchronized void rebuildAllRoutes() {
    // Every rebuild clears error counts and unhealthy marks, so a topology change gives each
    // backend a fresh start.
    mBackends.values().forEach(Backend::resetHealthStatus);
    int sz = mBackends.size();
    if (sz == 0) {
      mRouteManager.clearRoutes();
      // Wakes the threads in waitForRoutes even when no backends remain, so they can re-check and
      // time out instead of sleeping the full budget.
      notifyAll();
      return;
    }
    // all nodes are healthy with  0 errors
    List<Backend> bes = Collections.unmodifiableList(new ArrayList<>(mBackends.values()));
    int leaderCount = (int) bes.stream().filter(Backend::leader).count();
    // Leaders come first in the array, so the first leaderCount entries are exactly the leaders.
    AmazonDaxClient[] cs = Stream.concat(bes.stream().filter(Backend::leader), bes.stream().filter(be -> !be.leader())).map(Backend::client).toArray(AmazonDaxClient[]::new);
    mRouteManager.rebuildRoutes(cs, leaderCount);
    mRouteManager.setAliveBackends(bes);
    notifyAll();
  }

  void addRoute(Backend be) {
    mRouteManager.addRoute(be);
  }

  void addOrReplaceRoute(Backend be) {
    mRouteManager.addOrReplaceRoute(be);
  }

  void removeRoute(Backend be) {
    mRouteManager.removeRoute(be, Collections.unmodifiableList(new ArrayList<>(mBackends.values())));
  }

  private void updateEndpoints() throws IOException {
    Set<ServiceEndpoint> se = this.mCfg;
    Map<InetSocketAddress, Backend> backends = this.mBackends;
    boolean rebuild = false;
    Map<InetSocketAddress,ServiceEndpoint> newEndpoints = new HashMap<>();
    for (ServiceEndpoint ep : se) {
      // Endpoints resolving to the same address collapse to one entry; the last one seen wins.
      newEndpoints.put(toAddr(ep), ep);
    }
    for (Map.Entry<InetSocketAddress,ServiceEndpoint> en : newEndpoints.entrySet()) {
      InetSocketAddress addr = en.getKey();
      ServiceEndpoint ep = en.getValue();
      Backend be = backends.get(addr);
      if (be != null) {
        // Existing backends are updated in place; a rebuild happens only if one reports a change.
        rebuild |= be.update(ep);
        continue;
      }
      backends.put(addr, expand(ep));
      rebuild = true;
    }
    for (Iterator<Map.Entry<InetSocketAddress,Backend>> it = backends.entrySet().iterator(); it.hasNext();) {
      Map.Entry<InetSocketAddress,Backend> en = it.next();
      if (newEndpoints.containsKey(en.getKey())) {
        continue;
      }
      Backend old = en.getValue();
      // Removed through the iterator so the concurrent map stays consistent while backends that
      // left the configuration are closed.
      it.remove();
      old.close();
      rebuild = true;
    }
    if (rebuild) {
      rebuildAllRoutes();
    }
    // cluster epoch
    for (ServiceEndpoint ep : se) {
      if (ep.role() == ServiceEndpoint.Role.LEADER) {
        mHealth.newLeader(ep.leaderSessionId());
        break;
      }
    }
  }

  /**
   * Demultiplex a config into backends.
   * @param se service endpoint
   * @return backend
   * @throws IOException on failure
   */
  private Backend expand(ServiceEndpoint se) throws IOException {
    return newBackend(se, mErrorCountForUnhealthy, mHealthCheckInterval, mHealthCheckTimeout);
  }

  private void reapIdleConnections() {
    if (mPools.isEmpty()) {
      return;
    }

    RuntimeException ex = null;
    // we only reap when we have connections
    List<SocketTubePool> pools = new ArrayList<>(mPools);
    for (SocketTubePool p : pools) {
      try {
        p.reapIdleTubes();
      } catch (RuntimeException e) {
        // Keep reaping the remaining pools after a failure; only the first exception is rethrown
        // at the end.
        if (ex == null) {
          ex = e;
        }
      }
    }

    if (ex != null) {
      throw ex;
    }
  }

  AmazonDaxClient newClient(InetSocketAddress addr, SessionVersion session, ClientTube tube, ExceptionListener el) throws IOException {
    DaxConnectorBase connector;
    if (mIsEncrypted) {
      connector = new DaxTlsConnector(mConnector, mReadTimeoutMs, mMaxPendingConnectsPerHost, DaxClient.getUserAgent(), -1, mHostnameVerifier);
    }
    else {
      connector = new DaxConnector(mConnector, mReadTimeoutMs, mMaxPendingConnectsPerHost, DaxClient.getUserAgent());
    }
    SocketTubePool pool = new SocketTubePool(addr, session, connector,
        tube, mConnectTimeoutMs, mMinIdleConnectionSize);
    // Pools are held weakly so they can be collected once their client goes away, with no explicit
    // removal.
    mPools.add(pool);
    return mManufacturer.createDaxClient(pool, mRegion, mProvider, el);
  }

  AmazonDaxClient newClient(InetAddress addr, int port) throws IOException {
    return newClient(new InetSocketAddress(addr.getHostAddress(), port), SessionVersion.create(), null, null);
  }

  private Backend newBackend(ServiceEndpoint cfg, int errorCountForUnhealthy,long healthCheckIntervalMs,long healthCheckTimeoutMs) throws IOException {
    return new Backend(this, cfg, errorCountForUnhealthy, healthCheckIntervalMs, healthCheckTimeoutMs, null);
  }

  @Override
  public AmazonDaxClient leaderClient(AmazonDaxClient prev) throws IOException {
    return mRouteManager.leaderClient(prev);
  }

  @Override
  public AmazonDaxClient readClient(AmazonDaxClient prev) throws IOException {
    return mRouteManager.readClient(prev);
  }

  @Override
  public void close() {
    synchronized (this) {
      if (mClosed) {
        return;
      }
      // Set under the monitor before cancelling jobs; running jobs check mClosed and skip their
      // work.
      mClosed = true;
      if (mRefreshJob != null) {
        mRefreshJob.cancel(false);
      }
      if (mReapJob != null) {
        mReapJob.cancel(false);
      }
    }
    for (Map.Entry<InetSocketAddress,Backend> en : mBackends.entrySet()) {
      en.getValue().close();
    }
    mPools.clear();
    mBackends.clear();
    mScheduler.shutdown();
    try {
      // Waits up to one second for running jobs before forcing shutdown.
      if (!mScheduler.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
        mScheduler.shutdownNow();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      mScheduler.shutdownNow();
    }
    mConnector.close(true);
    mRouteManager.clearRoutes();
    mRouteManager.close();
  }

  static InetSocketAddress toAddr(ServiceEndpoint ep) throws IOException {
    InetSocketAddress addr;
    // A non-empty raw address is used directly, without name lookup; otherwise the hostname is
    // resolved.
    if (ep.address() != null && ep.address().length > 0) {
      addr = new InetSocketAddress(InetAddress.getByAddress(ep.address()), ep.port());
    }
    else {
      addr = new InetSocketAddress(ep.hostname(), ep.port());
    }
    return addr;
  }

  /**
   * Apply jitter of the form X +/- X/4*random(-1,1);
   * @param value the value
   * @return value +/- jitter
   */
  private static long jitter(long value) {
    final int shift = 2; // 1/4 jitter
    // Values below 4 would give a quarter of 0 and an empty random range, so they are returned
    // unchanged.
    if (value < (1 << shift)) {
      return value;
    }
    // The upper bound is exclusive, e.g. 100 gives a value from 75 to 124.
    return ThreadLocalRandom.current().nextLong(value - (value >> shift), value + (value >> shift));
  }

  @Override
  public void setRegion(Region region) throws IOException {
    if (region == null) {
      throw new AmazonClientException("Region must not be null");
    }
    setRegion(region.getName());
  }

  @Override
  public void setRegion(String region) throws IOException {
    if (StringUtils.isNullOrEmpty(region)) {
      throw new AmazonClientException("Region must not be empty");
    }
    // Set the active region
    mRegion = region;
    // Ensure that we are not currently working with stale node data
    refresh(true);
    // At this point, the active region must contain configuration nodes or this call will fail
    waitForRoutes(1, 1);
    // Ensure that all already existing clients are set to the active region
    for (Backend be : mBackends.values()) {
      AmazonDaxClient client = be.client();
      if (client != null) {
        client.setRegion(region);
      }
    }
  }
}
