/*
 * Tracks a DAX cluster's membership and spreads client requests over its healthy nodes. A Source
 * feeds endpoint sets into update, which compares them with the current Backend map, starts a
 * repeating health-check connection for each new node and closes dropped ones. Health-check
 * results arrive in onHealthCheck, which marks a Backend up or down, and addRoute and removeRoute
 * rebuild a fresh Router from the alive set, which leaderClient and readClient read without
 * locking. One scheduler runs the refresh job, idle-connection reaping and the per-node health
 * checks, and the nested gate lets callers block until a new leader session is reported. The
 * package constructors leave monitoring off; startup schedules the jobs and does a first refresh,
 * and close stops the jobs and connections.
 */
package com.amazon.dax.client.cluster;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.Connector;
import com.amazon.dax.client.DaxConnector;
import com.amazon.dax.client.HostPort;
import com.amazon.dax.client.SessionVersion;
import com.amazon.dax.client.SocketTubePool;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ClientConfig;
import com.amazon.dax.client.dynamodbv2.DaxClient;
import com.amazon.dax.client.dynamodbv2.DaxClientManufacturer;
import com.amazon.dax.client.dynamodbv2.ExceptionListener;
import com.amazon.dax.client.exceptions.DaxServiceException;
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
 * Maintains cluster configuration and manages distribution of requests to the cluster.
 */
public class Cluster implements Closeable
{
    private static final Log LOG = LogFactory.getLog(Cluster.class);
        
    /**
     * Sentinel leader session ids returned by getLeaderSessionId; the gate's wait loop stops at
     * REPLICATION_NOT_ENABLED and keeps waiting while the id is NO_LEADER.
     */
    private static final long REPLICATION_NOT_ENABLED = -1;
    private static final long NO_LEADER = 0;
    /**
     * Used as both the initial delay and the fixed delay between idle-connection reaping runs.
     */
    private static final long IDLE_CONNECTION_REAP_DELAY_MS = 30_000;
    
    /**
     * Compared with the count of all alive nodes, leaders and replicas together: at or above it
     * rebuildRoutes builds a ThreadAffinityRouter, below it a RandomRouter.
     */
    private static final int MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY = 8;
    
    private final HostPort[] mSeeds;
    /**
     * Backends currently routable; the concurrent set lets addRoute and removeRoute test
     * membership without the monitor, while rebuildRoutes copies it under the monitor.
     */
    private final Set<Backend> mAlive = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Every configured node keyed by socket address, healthy or not; onHealthCheck compares
     * against it to discard results for a Backend that has been replaced or removed.
     */
    private final Map<InetSocketAddress,Backend> mBackends = new ConcurrentHashMap<>();
    /**
     * Weak keys let a pool leave the reap set once nothing else references it; the synchronized
     * wrapper is needed because WeakHashMap is not thread-safe by itself.
     */
    private final Set<SocketTubePool> mPools = Collections.synchronizedSet(Collections.newSetFromMap(
                                                   new WeakHashMap<>()));
    
    private Set<ServiceEndpoint> mCfg;
    private Source mSource;
    
    /**
     * Replaced wholesale by rebuildRoutes and read lock-free by leaderClient, readClient and
     * isAlive; null means no node is alive or the cluster is closed.
     */
    private volatile Router<AmazonDaxClient> mRoutes;
    private volatile DaxClientManufacturer mManufacturer;
    private volatile boolean mClosed;
    
    private final ScheduledExecutorService mScheduler;
    /**
     * All in nanoseconds: mUpdateRateNs sets the refresh job period, mUpdateThresholdNs is the
     * minimum gap between unforced refreshes, and mLastUpdate, guarded by the monitor, records the
     * last accepted refresh.
     */
    private final long mUpdateRateNs;
    private final long mUpdateThresholdNs;
    private long mLastUpdate;
    private final long mHealthCheckInterval;
    private final int mReadTimeoutMs;
    private final int mMaxPendingConnectsPerHost;
    
    private ScheduledFuture<?> mRefreshJob;
    private ScheduledFuture<?> mReapJob;
    private final Connector mConnector;
    /**
     * Health checks get their own connector built on mConnector, with the health-check timeout and
     * no effective limit on pending connects.
     */
    private final DaxConnector mHealthCheckConnector;
    
    private final AWSCredentialsProvider mProvider;
    
    private volatile String mRegion;
    
    /**
     * Created in the constructor after mUpdateThresholdNs is set, because the gate's constructor
     * reads that field.
     */
    private final ClusterHealthGate mHealth;
    
    public Cluster(ClientConfig config, DaxClientManufacturer manufacturer)
    {
        this(config, null, null, manufacturer);
    }
    
    /**
     * This constructor does not start up the cluster monitoring.
     */
    Cluster(ClientConfig config, Source src, DaxClientManufacturer manufacturer)
    {
        this(config, src, null, manufacturer);
    }
    
    /**
     * This constructor does not start up the cluster monitoring.
     */
    Cluster(ClientConfig config, Source src, Connector connector, DaxClientManufacturer manufacturer)
    {
        // Durations from ClientConfig are nanoseconds and the timeouts are cast to int
        // milliseconds; for example a request timeout of 2,000,000,000 ns becomes a 2000 ms read
        // timeout.
        mSeeds = config.getHostPorts();
        mProvider = config.getCredentialsProvider();
        
        mUpdateRateNs = config.getClusterUpdateInterval();
        mUpdateThresholdNs = config.getClusterUpdateThreshold();
        mReadTimeoutMs = (int)TimeUnit.NANOSECONDS.toMillis(config.getRequestTimeout());
        mMaxPendingConnectsPerHost = config.getMaxPendingConnectsPerHost();
        // Without an injected Source one is built from the seed host ports.
        mSource = src != null ? src : Source.autoconf(this, mSeeds);
        
        mRegion = config.getRegion();
        
        mConnector = (connector != null) ? connector : 
                        new Connector((int)TimeUnit.NANOSECONDS.toMillis(config.getConnectTimeout()), config.getThreadKeepAlive());
        
        mHealthCheckConnector = new DaxConnector(mConnector, 
                                                 (int)TimeUnit.NANOSECONDS.toMillis(config.getHealthCheckTimeout()),
                                                 Integer.MAX_VALUE, DaxClient.getUserAgent());
        
        mHealthCheckInterval = config.getHealthCheckInterval();
        mHealth = new ClusterHealthGate(this);
        
        mManufacturer = manufacturer;
        
        // Core size 0 with daemon threads: threads are made on demand and never keep the JVM
        // running, and the keep-alive settings below let idle ones exit.
        mScheduler = Executors.newScheduledThreadPool(0, new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("DaxClient-" + t.getId());
                return t;
            }
        });
        
        if (mScheduler instanceof ThreadPoolExecutor)
        {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor)mScheduler;
            
            tpe.setKeepAliveTime(config.getThreadKeepAlive(), TimeUnit.NANOSECONDS);
            tpe.allowCoreThreadTimeOut(true);
        }
        
        //makes cancelled tasks no longer hold on to future until execution
        if (mScheduler instanceof ScheduledThreadPoolExecutor)
        {
            ScheduledThreadPoolExecutor stpe = (ScheduledThreadPoolExecutor)mScheduler;
            stpe.setRemoveOnCancelPolicy(true);
        }        
    }
    
    public void startup() throws IOException
    {
        startup(1);
    }
    
    public void startup(int minimumHealthy) throws IOException
    {
        // Holding the monitor while checking mClosed and scheduling means close, which cancels the
        // jobs under the same monitor, can never miss a job scheduled here.
        synchronized (this)
        {
            if (mClosed) 
                throw new IllegalStateException("closed");
            
            if (mSource == null) 
                mSource = Source.autoconf(this, mSeeds);
            
            // Setup periodic reaping of idle connections in the SocketTubePool
            mReapJob = mScheduler.scheduleWithFixedDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Checked inside the task because cancelling the job in close does not
                        // stop a run already under way.
                        if (!mClosed)
                            reapIdleConnections();
                    }
                    catch (Throwable t)
                    {
                        // Errors are logged and swallowed, since an exception escaping a
                        // scheduleWithFixedDelay task suppresses every later run.
                        LOG.warn("caught exception during idle connection reaping: " + t, t);
                    }
                }
            }, IDLE_CONNECTION_REAP_DELAY_MS, IDLE_CONNECTION_REAP_DELAY_MS, TimeUnit.MILLISECONDS);
            
            // The refresh job runs at most once per second even when the configured interval is
            // shorter; jitter spreads clients so they do not poll in lockstep. The threshold check
            // in refresh() is bypassed here because the call is forced.
            long refreshIntervalNs = Math.max(TimeUnit.SECONDS.toNanos(1), jitter(mUpdateRateNs));
            
            mRefreshJob = mScheduler.scheduleWithFixedDelay(new Runnable()
            {
                // Only this task touches it, and fixed-delay runs never overlap, so no
                // synchronization is needed.
                Throwable lastError;
                @Override
                public void run()
                {
                    try
                    {
                        if (!mClosed)
                        {
                            refresh(true);
                            lastError=null;
                        }
                    }
                    catch (Throwable t)
                    {
                        // A single failure is held silently; a second consecutive one is logged
                        // with the first attached as suppressed, then the state resets. For
                        // example failures on runs 1 and 2 log once at run 2, a failure on run 3
                        // is held again, and any success clears it.
                        if (lastError != null)
                        {
                            // addSuppressed throws if an exception is added to itself, hence the
                            // identity check when the same instance fails twice.
                            if (lastError!=t) t.addSuppressed(lastError);
                            LOG.warn("caught exception during cluster refresh: " + t, t);
                            lastError=null;
                        }
                        else
                        {
                            lastError=t;
                        }
                    }
                }
            }, refreshIntervalNs, refreshIntervalNs, TimeUnit.NANOSECONDS);
            
            try
            {
                // This first refresh is unforced, so it passes through the threshold check in
                // refresh(boolean).
                refresh();
            }
            catch (DaxServiceException e)
            {
                int[] errCodes = e.getCodeSeq();
                // A service error with this code sequence is logged as an auth exception and does
                // not fail startup; minimumHealthy is set to 0 so the wait for routes is skipped.
                // Any other service error propagates.
                if (errCodes != null && errCodes.length >= 3 && errCodes[1] == 23 && errCodes[2] == 31)
                {
                    LOG.warn("Auth exception while starting up cluster client:" + e, e);
                    minimumHealthy = 0;
                }
                else
                {
                    throw e;
                }
            }
        }
        
        // The wait happens outside the synchronized block; waitForRoutes takes the monitor itself
        // and releases it in wait so rebuildRoutes can notify.
        if (minimumHealthy <= 0)
            return;
        
        // Requires at least one leader as well, so startup throws an IOException after the request
        // timeout if only non-leader nodes come up.
        waitForRoutes(minimumHealthy, 1);
        LOG.info("connected to cluster endpoints: " + mAlive);
    }

    /**
     * Return false if no healthy nodes are available.
     * @return true if at least one node is detected as healthy
     */
    public boolean isAlive()
    {
        return mRoutes != null && mRoutes.size() > 0;
    }
    
    /**
     * Wait for a new leader to be available.
     *
     * @param time The amount of time to wait.
     * @param unit The timeout unit.
     */
    public void waitForRecovery(long leaderSessionId, long time, TimeUnit unit)
    {
        try
        {
            // Returns at once if the known leader already differs from leaderSessionId; an
            // interrupt ends the wait early and restores the thread's interrupt flag instead of
            // propagating.
            mHealth.waitForNewLeader(leaderSessionId, time, unit);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Returns latest known leaderSessionId. 
     * <UL>
     * <LI><code>REPLICATION_NOT_ENABLED</code> If replication is not enabled. 
     * <LI><code>NO_LEADER</code> if there is no leader.
     * </UL>
     * @return latest known session Id for leader.
     */
    public long getLeaderSessionId()
    {
        return mHealth.currentLeader();
    }

    /* package */ synchronized void waitForRoutes(int minimum, int leadersMin) throws IOException
    {
        // The request timeout is the overall deadline, and each wait gets only what is left, so an
        // unrelated wakeup just loops and rechecks. Example: with 5000 ms, woken after 1200 ms
        // with too few routes, it waits up to about 3800 ms more. The <= 0 check also matters
        // because wait(0) would block without limit.
        long timeoutMs = mReadTimeoutMs;
        
        long deadline;
        
        for (deadline = System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMs); true; )
        {
            Router<AmazonDaxClient> routes = mRoutes;
            
            if (routes != null && routes.size() >= minimum && routes.leadersCount() >= leadersMin)
                break;
            
            timeoutMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (timeoutMs <= 0)
                throw new IOException("Not enough endpoints connected");
            
            try
            {
                wait (timeoutMs);
            }
            catch (InterruptedException ie)
            {
                // Converted so the interruption fits the IOException signature.
                throw new InterruptedIOException();
            }
        }
    }
    
    public void refresh() throws IOException
    {
        refresh(false);
    }
    
    /**
     * Initiates a refresh of the cluster configuration.
     */
    public void refresh(boolean forced) throws IOException
    {
        Source src;
        // Only the throttle decision and the timestamp update run under the monitor; src.refresh()
        // is called after the monitor is released.
        synchronized (this)
        {
            long now = System.nanoTime();
            
            // Unforced calls within the threshold of the last accepted refresh are dropped.
            // Example: threshold 1 s, last refresh at t=10.0 s, refresh(false) at t=10.4 s returns
            // at once while refresh(true) proceeds. Comparing a difference of nanoTime values
            // keeps this correct across counter wrap.
            if (mClosed || (now - mLastUpdate < mUpdateThresholdNs && !forced))
                return;
            
            if ((src = mSource) == null)
                return;
            
            mLastUpdate = now;
        }
        
        src.refresh();
    }

    /**
     * Updates the cluster configuration with the supplied addresses.
     *
     * @param  cfg The new cluster configuration
     * @throws IOException If there is an error updating the cluster configuration.
     */
    public void update(Set<ServiceEndpoint> cfg) throws IOException
    {
        // Null or empty sets are ignored; an empty set would otherwise make updateEndpoints close
        // every existing backend.
        if (cfg != null && cfg.size() > 0)
        {
            mCfg = cfg;
            updateEndpoints();
        }
    }
    
    private synchronized void rebuildRoutes()
    {
        //assemble non-leaders last to simplify selecting different leader when current is given
        List<Backend> bes = new ArrayList<>(mAlive);
        int sz = bes.size();
        
        if (sz == 0)
        {
            // Clearing the routes makes leaderClient and readClient throw; notify wakes a thread
            // blocked in waitForRoutes so it rechecks.
            mRoutes = null;
            notify();
            return;
        }
        
        // Leaders fill cs from index 0 upward and the others from the end downward, using sz as
        // the falling index, so the first ldr entries are leaders as the routers expect. Example:
        // alive iterated as R1, L1, R2, L2 gives cs = [L1, L2, R2, R1] with ldr 2.
        int ldr = 0;
        
        AmazonDaxClient[] cs = new AmazonDaxClient[sz];
        for (int i=0; i<cs.length; i++)
        {
            Backend be = bes.get(i);
            if (be.leader())
                cs[ldr++] = be.client();
            else
                cs[--sz] = be.client();
        }
        
        if (cs.length >= MIN_CLUSTER_SIZE_USING_THREAD_AFFINITY)
            mRoutes = new ThreadAffinityRouter<>(cs, ldr);
        else
            mRoutes = new RandomRouter<>(cs, ldr);
        
        notify();
    }
    
    /* package */void addRoute(Backend be)
    {
        // Routes are rebuilt only when membership actually changes, so a repeated up or down
        // signal for the same backend costs nothing.
        if (mAlive.add(be))
            rebuildRoutes();
    }
    
    /* package */ void removeRoute(Backend be)
    {
        if (mAlive.remove(be))
            rebuildRoutes();
    }
    
    /* package */ boolean isAlive(Backend be)
    {
        return be.active() || mAlive.contains(be);
    }

    private void updateEndpoints() throws IOException
    {
        // mCfg is read once, so the whole pass works on one configuration even if update replaces
        // it meanwhile.
        Set<ServiceEndpoint> se = mCfg;
        
        Map<InetSocketAddress,Backend> backends = mBackends;
        
        boolean rebuild = false;
        
        // Builds a Backend for every endpoint; for an address already known, the new object only
        // carries settings into the existing Backend through update, whose result says whether the
        // routes need rebuilding.
        Map<InetSocketAddress,Backend> newBackends = expand(se);
        
        //for each new back end configuration, find if we already have an existing one
        for (Map.Entry<InetSocketAddress,Backend> en : newBackends.entrySet())
        {
            Backend be = backends.get(en.getKey());
            
            if (be != null)
            {
                rebuild |= be.update(en.getValue());
            }
            else
            {
                // A new backend gets a fresh session before health checking starts; onHealthCheck
                // drops any result whose session does not match.
                en.getValue().mSession = SessionVersion.create();
                
                backends.put(en.getKey(), en.getValue());

                // Zero initial delay so the first health check runs right away, then it repeats
                // every mHealthCheckInterval.
                connect(en.getValue(), 0, TimeUnit.NANOSECONDS);
            }
        }
        
        // A single rebuild covers every existing backend whose update reported a change.
        if (rebuild)
            rebuildRoutes();
        
        //close existing backends that are no longer in the new backends map
        for (Iterator<Map.Entry<InetSocketAddress, Backend>> it = backends.entrySet().iterator();
                                                                        it.hasNext();)
        {
            Map.Entry<InetSocketAddress, Backend> en = it.next();
          
            if (!newBackends.containsKey(en.getKey()))
            {
                Backend old = en.getValue();
                
                // Removed from the map before closing, so a late health-check result for it fails
                // the identity check in onHealthCheck and is discarded.
                it.remove();
                old.close();
            }
        }
        
        // Get the latest leader sessionID from the endpoints
        for(ServiceEndpoint ep : se)
        {
            // Only the first LEADER endpoint met in the set's iteration is used; if none is
            // present the gate is left unchanged.
            if(ep.role() == ServiceEndpoint.Role.LEADER)
            {
                mHealth.newLeader(ep.leaderSessionId());
                break;
            }
        }
        
    }
    
    /*
     * Expand a set of Service Endpoint instances into a mapping
     * of socket address to Backend instance.
     */
    private Map<InetSocketAddress,Backend> expand(Set<ServiceEndpoint> se) throws IOException
    {
        Map<InetSocketAddress,Backend> backends = new HashMap<>();
        
        for (ServiceEndpoint ep : se)
        {
            Backend be = new Backend(this, ep, mMaxPendingConnectsPerHost);
            
            backends.put(be.addr(), be);
        }
        
        return backends;
    }
    
    /* package */ Backend backendFor(InetSocketAddress addr)
    {
        return mBackends.get(addr);
    }

    /* package */ void onHealthCheck(Backend be, SessionVersion session, ClientTube tube, Throwable e)
    {
        // A result arriving after close, or for a backend no longer registered under its address,
        // is discarded and both the backend and the probe tube are closed.
        Backend current = mBackends.get(be.addr());
        
        if (mClosed || current != be)
        {
            be.close();
            if (tube != null)
                tube.close();
            return;
        }
        
        // The probe tube is closed in finally unless it was handed to a newly created client.
        boolean closeTube = true;
        
        try
        {
            // A result from an earlier session is stale and ignored; finally still closes its
            // tube.
            if (session != be.session()) 
                return;
            
            // Failure on a healthy backend marks it down; success on an unhealthy, open backend
            // builds a client over the probe tube and marks it up; any other success only clears
            // the error count. A failure on an already unhealthy backend changes nothing.
            if (e != null && be.healthy())
            {
                be.setHealthy(false);
                be.down();
            }
            else if (e == null && !be.healthy() && !be.mClosed)
            {
                try
                {
                    be.resetErrorCount();
                    be.setHealthy(true);
                    be.up(newClient(be.addr(), session, tube, be));
                    
                    closeTube = false;
                }
                catch (IOException ie)
                {
                    // onHealthCheck declares no checked exceptions, so after returning the backend
                    // to unhealthy the IOException is wrapped in a RuntimeException.
                    be.setHealthy(false);
                    be.down();
                    throw new RuntimeException ("client creation failed for backend: " + be + " exception = " + ie, ie);
                }
            }
            else if (e == null)
            {
                be.resetErrorCount();
            }
        }
        finally
        {
            if (closeTube && tube != null)
                tube.close();
        }
    }
    
    private void connect(final Backend be, long delay, TimeUnit unit)
    {
        // A backend may have only one health-check job, which is stored on it in mConnect.
        assert be.mConnect == null;
        
        // The nanosecond interval is converted into the caller's unit; with NANOSECONDS, as
        // updateEndpoints passes, it is used unchanged.
        be.mConnect = mScheduler.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                // Start time and session are captured per run: latency is recorded only on a
                // successful connect, and the captured session lets onHealthCheck reject a result
                // that predates a session change.
                final long startNano = System.nanoTime();
                final SessionVersion session = be.mSession;
                
                mHealthCheckConnector.connect(be.addr(), session, new Connector.Listener<ClientTube>()
                {
                    @Override
                    public void handle(ClientTube value, Throwable e)
                    {
                        if (e == null)
                            be.mPingLatency = System.nanoTime() - startNano;
                        
                        onHealthCheck(be, session, value, e);
                    }
                });
            }
        }, delay, unit.convert(mHealthCheckInterval, TimeUnit.NANOSECONDS), unit);
    }
    
    private void reapIdleConnections()
    {
        // Every pool is reaped even if some throw; only the first RuntimeException is rethrown
        // afterward, where the reaping job logs it.
        if (mPools.isEmpty())
            return;
        
        RuntimeException ex = null;
        
        // make a copy of the pools so we don't hold a lock on the pools set
        List<SocketTubePool> pools = new ArrayList<>(mPools);
        
        for (SocketTubePool p : pools)
        {
            try
            {
                p.reapIdleTubes();
            }
            catch (RuntimeException e)
            {
                if (ex == null) 
                    ex = e;
            }
        }
        
        if (ex != null)
            throw ex;
    }
    
    /* package */ AmazonDaxClient newClient(InetSocketAddress addr, SessionVersion session, ClientTube tube, ExceptionListener el) throws IOException
    {
        // A probe tube, when given, gets the request read timeout and is passed to the new pool
        // along with a connector using the same read timeout.
        if (tube != null)
            tube.setReadTimeout(mReadTimeoutMs);
        
        SocketTubePool pool = new SocketTubePool(addr, session, 
                new DaxConnector(mConnector,mReadTimeoutMs,mMaxPendingConnectsPerHost, DaxClient.getUserAgent()), tube);
        
        // Registered for periodic idle reaping; the weak set drops the pool once it becomes
        // unreachable.
        mPools.add(pool);
        
        return mManufacturer.createDaxClient(pool, mRegion, mProvider, el);
    }
    
    /* package */ AmazonDaxClient newClient(InetAddress addr, int port) throws IOException
    {
        // The textual IP avoids a DNS lookup; the client gets a fresh session and no exception
        // listener.
        return newClient(new InetSocketAddress(addr.getHostAddress(), port), SessionVersion.create(), null, null);
    }
    
    /**
     * @return a random instance of client to service endpoint hosting the cluster leader
     */
    public AmazonDaxClient leaderClient(AmazonDaxClient prev) throws IOException
    {
        // The volatile is read once so the null check and the call use the same snapshot.
        Router<AmazonDaxClient> routes = mRoutes;
        if (routes == null)
            throw new IOException("No endpoints available");
        
        return routes.nextLeader(prev);
    }
    
    /**
     * @return a random instance of client to service endpoint hosting any node in the cluster
     */
    public AmazonDaxClient readClient(AmazonDaxClient prev) throws IOException
    {
        Router<AmazonDaxClient> routes = mRoutes;
        if (routes == null)
            throw new IOException("No endpoints available");
        
        return routes.nextAny(prev);
    }
    
    /**
     * Close the cluster monitor.
     */
    @Override
    public void close()
    {
        synchronized (this)
        {
            // Only the first call proceeds. Jobs are cancelled without interrupting a run in
            // progress, which then sees mClosed and returns.
            if (mClosed) return;
            
            mClosed = true;
            
            if (mRefreshJob != null)
                mRefreshJob.cancel(false);
            
            if (mReapJob != null)
                mReapJob.cancel(false);
        }
        
        // Teardown runs outside the monitor; a health-check callback arriving later sees mClosed
        // and closes what it receives.
        for (Map.Entry<InetSocketAddress, Backend> en : mBackends.entrySet())
        {
            en.getValue().close();
        }
        
        mPools.clear();
        mBackends.clear();
        mAlive.clear();
        
        mHealthCheckConnector.close();
        
        mScheduler.shutdown();
        
        try
        {
            // Running tasks get up to one second to finish before a forced shutdown; on interrupt
            // the flag is restored and shutdown forced.
            if (!mScheduler.awaitTermination(1000, TimeUnit.MILLISECONDS))
            {
                mScheduler.shutdownNow();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            mScheduler.shutdownNow();
        }
        
        // Closed after the scheduler has stopped, since the health-check connector and the pool
        // connectors are built on it.
        mConnector.close(true);
        
        // With routes null, later leaderClient and readClient calls throw IOException and isAlive
        // returns false.
        mRoutes = null;
    }
    
    /* package */ static InetSocketAddress toAddr(ServiceEndpoint ep) throws IOException
    {
        InetSocketAddress addr;
        
        // A non-empty raw address is used as is; otherwise InetSocketAddress resolves the
        // hostname.
        if (ep.address() != null && ep.address().length > 0)
            addr = new InetSocketAddress (InetAddress.getByAddress(ep.address()), ep.port());
        else
            addr = new InetSocketAddress (ep.hostname(), ep.port());
        
        return addr;
    }
    
    // generate a random value between 0.75 and 1.25 times the given value
    private static long jitter(long value)
    {
        // Range is value plus or minus a quarter, via a shift of 2. Values below 4 are returned
        // unchanged because value >> 2 would be 0 and nextLong rejects an empty range. Example: 10
        // s gives a random value in [7.5 s, 12.5 s).
        int shift = 2;
        return (value < (1L << shift)) ? value : 
            ThreadLocalRandom.current().nextLong(value - (value >> shift), value + (value >> shift));
    }
    
    public void setRegion(Region region) throws IOException
    {
        if (region == null)
        {
            throw new AmazonClientException("Region must not be null");
        }
        
        setRegion(region.getName());
    }

    public void setRegion(String region) throws IOException
    {
        if (StringUtils.isNullOrEmpty(region))
        {
            throw new AmazonClientException("Region must not be empty");
        }
        
        // Stored for clients created later; then a forced refresh, a wait for at least one route
        // with a leader, and finally the region is pushed to each existing backend client.
        mRegion = region;
        
        refresh(true);
        
        waitForRoutes(1, 1);
        
        for (Backend be : mBackends.values())
        {
            AmazonDaxClient client = be.client();
            if (client != null)
            {
                client.setRegion(region);
            }
        }
    }

    /**
     * Lets callers block until a different leader session is reported or the same one is
     * re-reported, while scheduling forced refreshes at most once per update threshold.
     */
    private static final class ClusterHealthGate 
    {
        private final Cluster mCluster;
        private final Lock mLock;
        private final Condition mClusterHealthy;
        private final Callable<Boolean> mAsCallable;
        /**
         * At most one pending refresh job; mJob, mLastUpdate and mGeneration are only touched
         * while holding mLock.
         */
        private ScheduledFuture<?> mJob;
        private long mLastUpdate;
        
        //current leader - transitions: REPLICATION_NOT_ENABLED -> NO_LEADER -> sessionId -> NO_LEADER...
        private volatile long mLeaderSessionId;
        
        //generation is incremented on each same leader is set
        //either new leader election or connectivity issue triggers health refresh
        private int mGeneration; 
        
        public ClusterHealthGate(Cluster cluster)
        {
            mLock = new ReentrantLock();
            mClusterHealthy = mLock.newCondition();
            this.mCluster = cluster;
            // Backdated past the threshold so the first wait can schedule a refresh immediately.
            this.mLastUpdate = System.nanoTime()-mCluster.mUpdateThresholdNs-1;
            
            this.mAsCallable = new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws IOException
                {
                    return tryRefresh();
                }
            };
        }

        /**
         * Forces the refresh past the cluster's own throttle; the gate does its own throttling
         * through mLastUpdate.
         */
        private Boolean tryRefresh() throws IOException
        {
            mCluster.refresh(true);
            return true;
        }

        public long currentLeader()
        {
            return mLeaderSessionId;
        }
        
        public void newLeader(long newLeaderSessionId)
        {
            mLock.lock();

            try
            {
                long oldLeaderSessionId = mLeaderSessionId;

                // Re-reporting the current session bumps mGeneration, which waiters treat as a
                // signal even though the leader is unchanged.
                if (oldLeaderSessionId == newLeaderSessionId)
                    mGeneration++;
                else
                {
                    mLeaderSessionId = newLeaderSessionId;
                    mGeneration = 0;
                }
            }
            finally
            {
                // Signalled in finally, so every report wakes all waiters.
                mClusterHealthy.signalAll();
                
                mLock.unlock();
            }
        }
    
        public void waitForNewLeader(long leaderSessionId, long time, TimeUnit unit) throws InterruptedException
        {
            if (time <= 0)
                return;
            
            // Lock-free fast path: the leader has already changed.
            if (mLeaderSessionId != leaderSessionId)
                return;
            
            mLock.lock();
            try
            {
                //changes to generation implies signal: new leader or connectivity issue
                int arrivalGeneration = mGeneration;
                
                //an open window for leader changes between earlier unlocked check and lock acquisition
                long newLeaderSessionId = mLeaderSessionId;
                
                if (newLeaderSessionId != leaderSessionId || mCluster.mClosed)
                    return;
                
                // Keeps waiting while time remains, replication is enabled, the leader is absent
                // or still the awaited one, and no report has bumped the generation. Example:
                // waiting on session 5 with arrival generation 0, a report of 7 exits; a report of
                // NO_LEADER resets mGeneration to 0, so the wait continues.
                for (long nanos = unit.toNanos(time); 
                     nanos > 0 && newLeaderSessionId != REPLICATION_NOT_ENABLED && (newLeaderSessionId == NO_LEADER || newLeaderSessionId == leaderSessionId) && arrivalGeneration == mGeneration; /* until leader signalled */
                     nanos = mClusterHealthy.awaitNanos(nanos),  newLeaderSessionId = mLeaderSessionId)
                {
                    // A new refresh is scheduled only when no job is pending and more than the
                    // threshold has passed since the last one.
                    if (mJob == null || mJob.isDone())
                    {
                        mJob = null;
                        long now = System.nanoTime();
                        
                        if (now-mLastUpdate>mCluster.mUpdateThresholdNs)
                        {
                            mJob = mCluster.mScheduler.schedule(mAsCallable, 0, TimeUnit.NANOSECONDS);
                            mLastUpdate = now;
                        }
                    }
                    /*else job is busy and no new scheduling allowed until current job completes*/
                }
            }
            finally
            {
                mLock.unlock();
            }
        }
    }
}
