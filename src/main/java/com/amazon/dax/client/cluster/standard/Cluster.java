/*
 * Keeps a live view of a DAX cluster's endpoints and hands out clients that route requests to
 * them. A Source refresh feeds endpoint sets into update, which merges them into one Backend per
 * socket address and schedules a periodic health-check connect for each new one. onHealthCheck
 * results mark backends healthy or unhealthy and give them clients. addRoute and removeRoute keep
 * the alive set and rebuild the volatile router that leaderClient and readClient read without
 * locking. startup must run before clients are requested: it starts the refresh and idle-reaping
 * jobs and waits for routes. close stops the jobs and releases every backend, pool and thread.
 */
package com.amazon.dax.client.cluster.standard;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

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
import com.amazon.dax.client.cluster.RandomRouter;
import com.amazon.dax.client.cluster.Router;
import com.amazon.dax.client.cluster.ThreadAffinityRouter;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the pool of Dax connections for a client. A client may have a manager that is associated with a single
 * cluster and the manager shared by all {@link com.amazon.dax.client.dynamodbv2.AmazonDaxClient} instances that
 * should use it. Creating a manager is potentially expensive as it opens sockets and uses threads, so it is best to
 * create managers sparingly and reuse them.
 */
public class Cluster implements ClusterManager, Closeable {
    private static final Log LOG = LogFactory.getLog(Cluster.class);

    /**
     * Leader session id meaning the cluster has no replication; waitForNewLeader stops waiting as
     * soon as it sees this value.
     */
    private static final long REPLICATION_NOT_ENABLED = -1;
    /**
     * Leader session id meaning no leader is known yet; a waiter keeps waiting while it sees this
     * value.
     */
    private static final long NO_LEADER = 0;
    /**
     * Clusters with at least this many alive backends get a ThreadAffinityRouter; smaller ones get
     * a RandomRouter.
     */
    private static final int MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY = 8;

    /**
     * Backends that currently have a usable client; rebuildRoutes builds the router from a
     * snapshot of this set.
     */
    private final Set<Backend> mAlive = Collections.newSetFromMap(new ConcurrentHashMap<Backend, Boolean>());
    /**
     * Every known backend keyed by its resolved address, whether healthy or not; updateEndpoints
     * adds and removes entries to match the latest endpoint set.
     */
    private final Map<InetSocketAddress, Backend> mBackends = new ConcurrentHashMap<>();
    /**
     * Every pool created by newClient, so the reaper can visit them. The WeakHashMap backing lets
     * a pool drop out once nothing else references it, and the synchronized wrapper guards the
     * non-concurrent map.
     */
    private final Set<SocketTubePool> mPools = Collections.synchronizedSet(Collections
            .newSetFromMap(new WeakHashMap<SocketTubePool, Boolean>()));

    /**
     * Last non-empty endpoint set passed to update; empty or null sets never replace it.
     */
    private Set<ServiceEndpoint> mCfg;
    private final boolean mIsEncrypted;

    private final HostPort[] mSeeds;
    private final DaxHostnameVerifier mHostnameVerifier;
    private Source mSource;
    /**
     * Current router, or null when no backend is alive; it is replaced whole on every rebuild so
     * readers can use a single volatile read.
     */
    private volatile Router<AmazonDaxClient> mRoutes;
    private volatile DaxClientManufacturer mManufacturer;

    private volatile boolean mClosed;

    private final ScheduledExecutorService mScheduler;

    private final long mUpdateRateNs;
    /**
     * Minimum spacing of non-forced refreshes, also used to rate-limit the refreshes that
     * ClusterHealthGate schedules.
     */
    private final long mUpdateThresholdNs;
    /**
     * Time of the last refresh that went ahead, read and written only while holding this object's
     * monitor.
     */
    private long mLastUpdate;
    private final long mHealthCheckInterval;

    private final int mReadTimeoutMs;
    private final int mMaxPendingConnectsPerHost;
    private final int mErrorCountForUnhealthy;
    private final long mReapIdleConnectionDelayNs;
    private final int mMinIdleConnectionSize;
    private final int mConnectTimeoutMs;

    private ScheduledFuture<?> mRefreshJob;
    private ScheduledFuture<?> mReapJob;

    private final Connector mConnector;
    private final DaxConnectorBase mHealthCheckConnector;

    private final AWSCredentialsProvider mProvider;

    private volatile String mRegion;

    private final ClusterHealthGate mHealth;

    /**
     * Tracks the current leader session id of the cluster and lets callers wait until a new leader is seen.
     */
    private static final class ClusterHealthGate {
        private final Cluster mCluster;
        private final Lock mLock;
        private final Condition mClusterHealthy;
        private final Callable<Boolean> mAsCallable;
        private ScheduledFuture<?> mJob;
        private long mLastUpdate;
        private volatile long mLeaderSessionId;
        private int mGeneration;

        public ClusterHealthGate(Cluster cluster) {
            mLock = new ReentrantLock();
            mClusterHealthy = mLock.newCondition();
            mCluster = cluster;
            // Set one nanosecond past the threshold so that the first waitForNewLeader call can
            // schedule a refresh straight away: now - mLastUpdate is then at least threshold + 1.
            mLastUpdate = System.nanoTime() - cluster.mUpdateThresholdNs - 1;
            // Callable form of a forced refresh, so the scheduler can run it and the returned
            // future can be checked for completion.
            mAsCallable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws IOException {
                    return tryRefresh();
                }
            };
        }

        private Boolean tryRefresh() throws IOException {
            mCluster.refresh(true);
            return Boolean.TRUE;
        }

        public long currentLeader() {
            return mLeaderSessionId;
        }

        /**
         * Seeing the same id again bumps the generation, while a new id resets it; either way
         * every waiter is signalled. The signal sits in the finally block so waiters wake even if
         * the update throws.
         */
        public void newLeader(long newLeaderSessionId) {
            mLock.lock();
            try {
                long oldLeaderSessionId = mLeaderSessionId;
                if (oldLeaderSessionId == newLeaderSessionId) {
                    mGeneration++;
                } else {
                    mLeaderSessionId = newLeaderSessionId;
                    mGeneration = 0;
                }
            } finally {
                mClusterHealthy.signalAll();
                mLock.unlock();
            }
        }

        /**
         * Waits until a leader session id other than <code>leaderSessionId</code> is seen, a new leader update
         * arrives, or the time elapses. Returns immediately if the leader has already changed or the cluster is
         * closed. While waiting, a cluster refresh is scheduled, rate-limited by the cluster update threshold.
         *
         * @param leaderSessionId The starting value to wait on
         * @param time            The maximum time to wait
         * @param unit            The unit that time is in
         * @throws InterruptedException if the waiting thread is interrupted
         */
        public void waitForNewLeader(long leaderSessionId, long time,
                                     TimeUnit unit) throws InterruptedException {
            if (time <= 0) {
                return;
            }
            // Unlocked fast path: the id is volatile, so a caller whose id is already stale
            // returns without taking the lock.
            if (mLeaderSessionId != leaderSessionId) {
                return;
            }

            mLock.lock();
            try {
                // The generation at entry lets the loop stop on any later newLeader call, even one
                // that repeats the same id.
                int arrivalGeneration = mGeneration;
                long newLeaderSessionId = mLeaderSessionId;
                if (newLeaderSessionId != leaderSessionId || mCluster.mClosed) {
                    return;
                }
                long nanos = unit.toNanos(time);
                // The loop exits when time runs out, replication is off, a non-zero id different
                // from the caller's appears, or any leader update arrives. For example, waiting on
                // id 5 while the gate still holds 0 keeps looping until a real leader is
                // published.
                while (nanos > 0
                        && newLeaderSessionId != REPLICATION_NOT_ENABLED
                        && (newLeaderSessionId == NO_LEADER || newLeaderSessionId == leaderSessionId)
                        && arrivalGeneration == mGeneration) {
                    // At most one refresh job runs at a time, and a new one starts only if more
                    // than the update threshold has passed since this gate last scheduled one.
                    if (mJob == null || mJob.isDone()) {
                        mJob = null;
                        long now = System.nanoTime();
                        if (now - mLastUpdate > mCluster.mUpdateThresholdNs) {
                            mJob = mCluster.mScheduler.schedule(mAsCallable, 0, TimeUnit.NANOSECONDS);
                            mLastUpdate = now;
                        }
                    }
                    // awaitNanos releases the lock while waiting and returns the remaining time,
                    // so spurious wakeups only shorten the remaining budget.
                    nanos = mClusterHealthy.awaitNanos(nanos);
                    newLeaderSessionId = mLeaderSessionId;
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Creates a new cluster manager based on the specified configuration and manufacturer to use. You should call
     * {@link #close()} when you are finished with this cluster.
     *
     * @param cfg          The configuration to use for this cluster.
     * @param manufacturer The mechanism for creating instances of {@link AmazonDaxClient}.
     */
    public Cluster(ClientConfig cfg, DaxClientManufacturer manufacturer) {
        this(cfg, null, null, manufacturer);
    }

    Cluster(ClientConfig cfg, Source src, DaxClientManufacturer manufacturer) {
        this(cfg, src, null, manufacturer);
    }

    /**
     * Package-private constructor that lets a custom Source or Connector be supplied; a null for
     * either falls back to autoconfiguration from the seeds or to a new Connector.
     */
    Cluster(ClientConfig cfg, Source src, Connector connector, DaxClientManufacturer manufacturer) {
        mSeeds = cfg.getHostPorts();
        mHostnameVerifier = cfg.getHostVerifier();
        mProvider = cfg.getCredentialsProvider();
        mUpdateRateNs = cfg.getClusterUpdateInterval();
        mUpdateThresholdNs = cfg.getClusterUpdateThreshold();
        // The request timeout arrives in nanoseconds and is cast to int milliseconds after
        // conversion; it is both the socket read timeout and the startup wait in waitForRoutes.
        mReadTimeoutMs = (int) NANOSECONDS.toMillis(cfg.getRequestTimeout());
        mMaxPendingConnectsPerHost = cfg.getMaxPendingConnectsPerHost();
        mErrorCountForUnhealthy = cfg.getUnhealthyConsecutiveErrorCount();
        mReapIdleConnectionDelayNs = cfg.getIdleConnectionTimeout();
        mMinIdleConnectionSize = cfg.getMinIdleConnectionSize();
        mConnectTimeoutMs = (int) NANOSECONDS.toMillis(cfg.getConnectTimeout());
        mSource = src != null ? src : Source.autoconf(this, mSeeds);
        mRegion = cfg.getRegion();
        mIsEncrypted = cfg.isEncrypted();

        mConnector = connector != null ? connector : new Connector(mConnectTimeoutMs, cfg.getThreadKeepAlive());

        // Health-check connections use Integer.MAX_VALUE where request connectors use
        // mMaxPendingConnectsPerHost, and they get their own health-check timeout.
        if (mIsEncrypted) {
            mHealthCheckConnector = new DaxTlsConnector(mConnector, mReadTimeoutMs, Integer.MAX_VALUE,
                    DaxClient.getUserAgent(), (int) NANOSECONDS.toMillis(cfg.getHealthCheckTimeout()),
                    mHostnameVerifier);
        } else {
            mHealthCheckConnector = new DaxConnector(mConnector, mReadTimeoutMs, Integer.MAX_VALUE,
                    DaxClient.getUserAgent(), (int) NANOSECONDS.toMillis(cfg.getHealthCheckTimeout()));
        }
        mHealthCheckInterval = cfg.getHealthCheckInterval();
        mHealth = new ClusterHealthGate(this);

        mManufacturer = manufacturer;
        // Core size zero, together with allowCoreThreadTimeOut, means worker threads are only
        // created on demand and die after the keep-alive time. Daemon threads do not keep the JVM
        // running if close is never called.
        mScheduler = Executors.newScheduledThreadPool(0, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("DaxClient-" + t.getId());
                return t;
            }
        });
        if (mScheduler instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) mScheduler;
            tpe.setKeepAliveTime(cfg.getThreadKeepAlive(), NANOSECONDS);
            tpe.allowCoreThreadTimeOut(true);
        }
        if (mScheduler instanceof ScheduledThreadPoolExecutor) {
            ScheduledThreadPoolExecutor stpe = (ScheduledThreadPoolExecutor) mScheduler;
            // Cancelled health-check and refresh tasks are removed from the queue at once instead
            // of staying there until their next run time.
            stpe.setRemoveOnCancelPolicy(true);
        }
    }

    /**
     * Initializes the cluster manager waiting for at least one node to be available. If this method returns normally,
     * then it is safe to use the cluster manager to create {@link AmazonDaxClient}. If the initialization fails
     * then this will throw an <code>IOException</code>.
     *
     * @throws IOException if initialization fails
     */
    @Override
    public void startup() throws IOException {
        startup(1);
    }

    /**
     * Initializes the cluster manager waiting for at least <code>minimumHealthy</code> nodes to be available. If this
     * method returns normally, then it is safe to use the cluster manager to create {@link AmazonDaxClient}.
     * If the initialization fails then this will throw an <code>IOException</code>.
     *
     * @param minimumHealthy The number of known healthy nodes to wait for
     * @throws IOException if there is a failure
     */
    public void startup(int minimumHealthy) throws IOException {
        // Job scheduling and the first refresh run under the monitor so that close cannot
        // interleave. The route wait happens after the monitor is released, though waitForRoutes
        // takes it again itself.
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
            // Each cluster gets a jittered refresh period, floored at one second. For example, a 4
            // s interval becomes a fixed period somewhere in [3 s, 5 s).
            final long refreshIntervalNs = Math.max(TimeUnit.SECONDS.toNanos(1), jitter(mUpdateRateNs));
            mRefreshJob = mScheduler.scheduleWithFixedDelay(new Runnable() {
                // Holds the first of two consecutive failures; a success clears it.
                Throwable lastError;

                @Override
                public void run() {
                    try {
                        if (!mClosed) {
                            refresh(true);
                            lastError = null;
                        }
                    } catch (Throwable t) {
                        // Only log when two refreshes in a row fail
                        if (lastError != null) {
                            // When both failures are the same object, it is not added as
                            // suppressed to itself, which Throwable.addSuppressed rejects.
                            if (lastError != t) {
                                t.addSuppressed(lastError);
                            }
                            LOG.warn("caught exception during cluster refresh: " + t, t);
                            // Reset after logging, so a continuous run of failures is logged every
                            // second failure.
                            lastError = null;
                        } else {
                            lastError = t;
                        }
                    }
                }
            }, refreshIntervalNs, refreshIntervalNs, TimeUnit.NANOSECONDS);
            try {
                // Not forced, so this refresh still obeys the update threshold against
                // mLastUpdate.
                refresh();
            } catch (DaxServiceException e) {
                int[] errCodes = e.getCodeSeq();
                // Authentication errors do not fail startup; anything else is rethrown.
                if (errCodes == null || errCodes.length < 3 || errCodes[1] != 23 || errCodes[2] != 31) {
                    throw e;
                }
                LOG.warn("Auth exception while starting up cluster client:" + e, e);
                // Zero skips the route wait below, so startup returns without any healthy node.
                minimumHealthy = 0;
            }
        }
        if (minimumHealthy <= 0) {
            return;
        }
        waitForRoutes(minimumHealthy, 1);
        LOG.info("connected to cluster endpoints: " + mAlive);
    }

    public boolean isAlive() {
        return mRoutes != null && mRoutes.size() > 0;
    }

    @Override
    public void waitForRecovery(long leaderSessionId, long time, TimeUnit unit) {
        InterruptedException ie;
        try {
            mHealth.waitForNewLeader(leaderSessionId, time, unit);
            return;
        } catch (InterruptedException e) {
            ie = e;
        }
        Thread.currentThread().interrupt();
        throw new AbortedException(ie);
    }

    @Override
    public long getLeaderSessionId() {
        return mHealth.currentLeader();
    }

    /**
     * Waits until at least <code>minimum</code> routes exist and at least <code>leadersMin</code> leaders exists.
     *
     * @param minimum    The minimum number of routes to wait for
     * @param leadersMin The minimum number of leaders to wait for
     * @throws IOException          if there are not enough routes after a timeout
     * @throws InterruptedIOException if waiting thread is interrupted
     */
    synchronized void waitForRoutes(int minimum, int leadersMin) throws IOException {
        long timeoutMs = mReadTimeoutMs;
        long deadline = System.nanoTime() + MILLISECONDS.toNanos(timeoutMs);

        Router<AmazonDaxClient> routes;
        while ((routes = mRoutes) == null
                || routes.size() < minimum
                || routes.leadersCount() < leadersMin) {
            // The remaining time is recomputed from the fixed deadline, so repeated wakeups cannot
            // extend the overall timeout.
            timeoutMs = NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (timeoutMs <= 0) {
                throw new IOException("Not enough endpoints connected");
            }
            try {
                wait(timeoutMs);
            } catch (InterruptedException ie) {
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * Refreshes the list of endpoints if it is time for it.
     *
     * @throws IOException if there is a failure
     */
    public void refresh() throws IOException {
        refresh(false);
    }

    /**
     * Refreshes the list of endpoints if it is time for it, or unconditionally when <code>forced</code>.
     */
    public void refresh(boolean forced) throws IOException {
        Source src;
        synchronized (this) {
            long now = System.nanoTime();
            if (mClosed
                    || (now - mLastUpdate < mUpdateThresholdNs && !forced)
                    || (src = mSource) == null) {
                return;
            }
            mLastUpdate = now;
        }
        src.refresh();
    }

    /**
     * Null or empty sets are ignored and the previous configuration stays in force.
     */
    public void update(Set<ServiceEndpoint> cfg) throws IOException {
        if (cfg != null && cfg.size() > 0) {
            if (LOG.isDebugEnabled()) {
                if (mCfg == null || mCfg.isEmpty()) {
                    LOG.debug(new StringBuilder("Initializing service endpoints to ")
                            .append(Utils.serviceEndpointsToString(cfg)));
                } else {
                    LOG.debug(new StringBuilder("Updating service endpoints from ")
                            .append(Utils.serviceEndpointsToString(mCfg))
                            .append(" to ")
                            .append(Utils.serviceEndpointsToString(cfg)));
                }
            }
            mCfg = cfg;
            updateEndpoints();
        }
    }

    /**
     * Synchronized so that concurrent add and remove calls produce one consistent router and share
     * a monitor with waitForRoutes.
     */
    private synchronized void rebuildRoutes() {
        List<Backend> bes = new ArrayList<>(mAlive);
        int sz = bes.size();
        if (sz == 0) {
            mRoutes = null;
            notifyAll();
            return;
        }
        // Leaders are packed from the front and other nodes from the back, and ldr ends as the
        // leader count. With A as leader and B, C as replicas, the array becomes [A, C, B] and ldr
        // is 1.
        int ldr = 0;
        AmazonDaxClient[] cs = new AmazonDaxClient[sz];
        for (int i = 0; i < cs.length; ++i) {
            Backend be = bes.get(i);
            if (be.leader()) {
                cs[ldr++] = be.client();
            } else {
                cs[--sz] = be.client();
            }
        }
        if (cs.length >= MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY) {
            mRoutes = new ThreadAffinityRouter<>(cs, ldr);
        } else {
            mRoutes = new RandomRouter<>(cs, ldr);
        }
        notifyAll();
    }

    /**
     * The router is rebuilt only when the set actually changes, so adding a backend twice costs
     * nothing.
     */
    void addRoute(Backend be) {
        if (mAlive.add(be)) {
            rebuildRoutes();
        }
    }

    void removeRoute(Backend be) {
        if (mAlive.remove(be)) {
            if (mAlive.isEmpty()) {
                LOG.warn("Lost last route to cluster: " + be.addr());
            }
            rebuildRoutes();
        }
    }

    /**
     * A backend counts as alive if it reports itself active or it is in the routable set.
     */
    boolean isAlive(Backend be) {
        return be.active() || mAlive.contains(be);
    }

    private void updateEndpoints() throws IOException {
        Set<ServiceEndpoint> se = mCfg;
        Map<InetSocketAddress, Backend> backends = mBackends;
        boolean rebuild = false;

        // Fresh Backend objects are built for every endpoint. Known addresses merge the new data
        // into the existing Backend, and that update's result decides whether routes need
        // rebuilding.
        Map<InetSocketAddress, Backend> newBackends = expand(se);
        for (Map.Entry<InetSocketAddress, Backend> en : newBackends.entrySet()) {
            Backend be = backends.get(en.getKey());
            if (be != null) {
                rebuild |= be.update(en.getValue());
            } else {
                // A new backend gets a new session before its first health check, which is
                // scheduled with zero delay.
                en.getValue().mSession = SessionVersion.create();
                backends.put(en.getKey(), en.getValue());
                connect(en.getValue(), 0, NANOSECONDS);
            }
        }
        if (rebuild) {
            rebuildRoutes();
        }

        // Addresses missing from the new set are removed through the iterator and closed. Any late
        // health-check result for them then takes the stale path in onHealthCheck.
        for (Iterator<Map.Entry<InetSocketAddress, Backend>> it = backends.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<InetSocketAddress, Backend> en = it.next();
            if (!newBackends.containsKey(en.getKey())) {
                Backend old = en.getValue();
                it.remove();
                old.close();
            }
        }

        // Publish the leader session id of the first leader endpoint.
        for (ServiceEndpoint ep : se) {
            if (ep.role() == ServiceEndpoint.Role.LEADER) {
                mHealth.newLeader(ep.leaderSessionId());
                break;
            }
        }
    }

    /**
     * Endpoints that resolve to the same address collapse into one entry, and the last one
     * iterated wins.
     */
    private Map<InetSocketAddress, Backend> expand(Set<ServiceEndpoint> se) throws IOException {
        Map<InetSocketAddress, Backend> backends = new HashMap<>();
        for (ServiceEndpoint ep : se) {
            Backend be = new Backend(this, ep, mErrorCountForUnhealthy);
            backends.put(be.addr(), be);
        }
        return backends;
    }

    Backend backendFor(InetSocketAddress addr) {
        return mBackends.get(addr);
    }

    /**
     * Handles each health-check outcome. Ownership of the tube passes to the new client's pool
     * only when a client is created; in every other path the tube is closed here.
     */
    void onHealthCheck(final Backend be, final SessionVersion session, final ClientTube tube, final Throwable e) {
        Backend current = mBackends.get(be.addr());
        // A cluster that is closing, or a backend that has since been replaced or removed from the
        // map, is treated as stale and shut down rather than updated.
        if (mClosed || current != be) {
            be.close();
            if (LOG.isDebugEnabled()) {
                    LOG.debug("Stale notification is bringing backend " + be.addr() + " down");
            }
            if (tube != null) {
                tube.close();
            }
            return;
        }

        boolean closeTube = true;
        try {
            // A result from an earlier session is ignored, and the finally block still closes its
            // tube.
            if (session != be.session()) {
                return;
            }

            if (e != null) {
                // Only the first failure while healthy brings the backend down; repeated failures
                // while already unhealthy change nothing.
                if (be.healthy()) {
                    be.setHealthy(false);
                    be.down();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Health check failure is bringing backend " + be.addr() + " down", e);
                    }
                }
                return;
            }

            if (!be.healthy() && !be.mClosed) {
                try {
                    be.resetErrorCount();
                    be.setHealthy(true);
                    // The successful health-check tube is handed to the new client's pool and
                    // becomes its first connection, so it must not be closed below.
                    be.up(newClient(be.addr(), session, tube, be));
                    closeTube = false;
                } catch (IOException ie) {
                    be.setHealthy(false);
                    be.down();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Client creation failure is bringing backend " + be.addr() + " down", ie);
                    }
                    // Failure is rethrown unchecked because this runs inside a connector callback.
                    // The backend is already marked down, and the finally block closes the tube.
                    throw new RuntimeException("client creation failed for backend: " + be + " exception = " + ie, ie);
                }
            } else {
                be.resetErrorCount();
            }
        } finally {
            if (closeTube && tube != null) {
                tube.close();
            }
        }
    }

    /**
     * Requires that no health-check job is already scheduled for the backend. The health-check
     * interval is converted into the caller's unit, so a delay of 0 NANOSECONDS starts the first
     * check immediately.
     */
    private void connect(final Backend be, long delay, TimeUnit unit) {
        assert be.mConnect == null;
        be.mConnect = mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                final long startNano = System.nanoTime();
                // The session is captured at run time and passed to the callback, so onHealthCheck
                // can discard results that belong to an older session.
                final SessionVersion session = be.mSession;
                mHealthCheckConnector.connect(be.addr(), session, new Connector.Listener<ClientTube>() {
                    @Override
                    public void handle(ClientTube value, Throwable e) {
                        if (e == null) {
                            // Latency is recorded only for successful connects, measured from the
                            // start of this run.
                            be.mPingLatency = System.nanoTime() - startNano;
                        }
                        onHealthCheck(be, session, value, e);
                    }
                });
            }
        }, delay, unit.convert(mHealthCheckInterval, NANOSECONDS), unit);
    }

    private void reapIdleConnections() {
        if (mPools.isEmpty()) {
            return;
        }

        RuntimeException ex = null;
        // Copying the synchronized set takes a snapshot under its lock, so pools can be reaped
        // without holding that lock.
        List<SocketTubePool> pools = new ArrayList<>(mPools);
        for (SocketTubePool p : pools) {
            try {
                p.reapIdleTubes();
            } catch (RuntimeException e) {
                // Every pool is still reaped after a failure; only the first exception is kept and
                // rethrown at the end.
                if (ex == null) {
                    ex = e;
                }
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Request traffic uses its own connector with the per-host pending-connect limit. The pool is
     * registered so the reaper can visit it, and the client takes the region and credentials
     * current at creation.
     */
    AmazonDaxClient newClient(InetSocketAddress addr, SessionVersion session, ClientTube tube,
                              ExceptionListener el) throws IOException {
        DaxConnectorBase connector;
        if (mIsEncrypted) {
            connector = new DaxTlsConnector(mConnector, mReadTimeoutMs, mMaxPendingConnectsPerHost,
                    DaxClient.getUserAgent(), -1, mHostnameVerifier);
        } else {
            connector = new DaxConnector(mConnector, mReadTimeoutMs, mMaxPendingConnectsPerHost,
                    DaxClient.getUserAgent());
        }
        SocketTubePool pool = new SocketTubePool(addr, session, connector, tube, mConnectTimeoutMs,
                mMinIdleConnectionSize);
        mPools.add(pool);
        return mManufacturer.createDaxClient(pool, mRegion, mProvider, el);
    }

    /**
     * Builds a standalone client with a fresh session, no initial tube and no exception listener.
     */
    AmazonDaxClient newClient(InetAddress addr, int port) throws IOException {
        return newClient(new InetSocketAddress(addr.getHostAddress(), port), SessionVersion.create(), null, null);
    }

    @Override
    public AmazonDaxClient leaderClient(AmazonDaxClient prev) throws IOException {
        // The volatile router is read once into a local, so a concurrent rebuild cannot null it
        // between the check and the call.
        Router<AmazonDaxClient> routes = mRoutes;
        if (routes == null) {
            throw new IOException("No endpoints available");
        }
        return routes.nextLeader(prev);
    }

    @Override
    public AmazonDaxClient readClient(AmazonDaxClient prev) throws IOException {
        Router<AmazonDaxClient> routes = mRoutes;
        if (routes == null) {
            throw new IOException("No endpoints available");
        }
        return routes.nextAny(prev);
    }

    @Override
    public void close() {
        // The closed flag is set and the jobs are cancelled under the monitor, so a second close
        // returns early. Cancellation does not interrupt jobs that are running, and they check
        // mClosed before doing work.
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            if (mRefreshJob != null) {
                mRefreshJob.cancel(false);
            }
            if (mReapJob != null) {
                mReapJob.cancel(false);
            }
        }
        // Closing every backend after the flag is set means any health-check callback still in
        // flight takes the stale path and closes its own tube.
        for (Map.Entry<InetSocketAddress, Backend> en : mBackends.entrySet()) {
            en.getValue().close();
        }

        mPools.clear();
        mBackends.clear();
        mAlive.clear();
        mHealthCheckConnector.close();

        mScheduler.shutdown();
        try {
            // Scheduler threads get one second to finish; after that, or if this thread is
            // interrupted, the remaining tasks are cancelled and the interrupt flag is restored.
            if (!mScheduler.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                mScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            mScheduler.shutdownNow();
        }
        mConnector.close(true);

        mRoutes = null;
    }


    /**
     * Raw address bytes, when present, build the address without a name lookup; otherwise the
     * hostname constructor attempts resolution and may yield an unresolved address.
     */
    static InetSocketAddress toAddr(ServiceEndpoint ep) throws IOException {
        InetSocketAddress addr;
        if (ep.address() != null && ep.address().length > 0) {
            addr = new InetSocketAddress(InetAddress.getByAddress(ep.address()), ep.port());
        } else {
            addr = new InetSocketAddress(ep.hostname(), ep.port());
        }
        return addr;
    }

    /**
     * Returns a random value in the range <code>[d - d/4, d + d/4)</code>. Values of <em>d</em> below 4 are
     * returned unchanged.
     */
    private static long jitter(final long d) {
        final int shift = 2;
        // d >> 2 is d / 4 rounded down, and nextLong's bound is exclusive. For d = 1000 the result
        // lies in [750, 1250).
        return d < (1 << shift) ? d : ThreadLocalRandom.current().nextLong(d - (d >> shift), d + (d >> shift));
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
        mRegion = region;
        refresh(true);
        waitForRoutes(1, 1);
        for (Backend be : mBackends.values()) {
            AmazonDaxClient client = be.client();
            if (client != null) {
                client.setRegion(region);
            }
        }
    }
}
