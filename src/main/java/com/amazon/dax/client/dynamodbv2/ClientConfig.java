/*
 * Holds the settings a DAX client reads: the endpoint list with its encryption flag and hostname
 * verifier, timeouts and intervals, retry counts, connection pool limits, a credentials provider
 * and a region. The no-argument constructor fills the numeric and route-manager settings with
 * defaults by calling the fluent with* methods, each of which delegates to its set* method. The
 * copy constructor starts from those defaults and then overwrites them from another instance.
 * Every duration passes through toNanos, so each time getter returns nanoseconds whatever unit the
 * caller used. Endpoints, credentials provider and region stay null until they are set.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.client.DaxHostnameVerifier;
import com.amazon.dax.client.HostPort;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.util.StringUtils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ClientConfig
{
    /**
     * Used only for the warning in setEndpoints about skipping hostname verification on
     * unencrypted endpoints.
     */
    private static final Log LOG = LogFactory.getLog(ClientConfig.class);

    /**
     * Count defaults are stored as given; the *_MS defaults below are converted to nanoseconds
     * when the constructor stores them.
     */
    protected static final int DEFAULT_MAX_PENDING_CONNECTIONS_PER_HOST = 10;
    protected static final int DEFAULT_UNHEALTHY_CONSECUTIVE_ERROR_COUNT = 5;

    /**
     * For example, the 4000 ms cluster update interval is stored as 4,000,000,000 ns, and the 125
     * ms threshold as 125,000,000 ns.
     */
    protected static final long DEFAULT_CLUSTER_UPDATE_INTERVAL_MS = 4000L;
    protected static final long DEFAULT_CLUSTER_UPDATE_THRESHOLD_MS = 125L;

    protected static final long DEFAULT_CONNECT_TIMEOUT_MS = 1000L;
    protected static final long DEFAULT_REQUEST_TIMEOUT_MS = 60000L;

    protected static final long DEFAULT_HEALTH_CHECK_INTERVAL_MS = 5000L;
    protected static final long DEFAULT_HEALTH_CHECK_TIMEOUT_MS = 1000L;

    protected static final long DEFAULT_IDLE_CONNECTION_TIMEOUT_MS = 30000L;

    protected static final int DEFAULT_READ_RETRIES = 2;
    protected static final int DEFAULT_WRITE_RETRIES = 2;
    protected static final long DEFAULT_MAX_RETRY_DELAY_MS = 7000L;
    protected static final long DEFAULT_THREAD_KEEP_ALIVE_MS = 10000L;

    protected static final int DEFAULT_MIN_IDLE_CONNECTION_SIZE = 1;

    /**
     * Read only by the no-argument constructor, which turns the route manager on unless a caller
     * later disables it.
     */
    private static final boolean DEFAULT_ENABLE_ROUTE_MANAGER = true;

    private boolean mRouteManagerEnabled;

    private int mMaxPendingConnectsPerHost;
    private int mUnhealthyConsecutiveErrorCount;

    /**
     * Every long duration field holds nanoseconds when positive, 0 when it was set to zero, or -1
     * when it was set to any negative value.
     */
    private long mClusterUpdateThreshold;
    private long mClusterUpdateInterval;

    private long mConnectTimeout;
    private long mRequestTimeout;

    private long mHealthCheckInterval;
    private long mHealthCheckTimeout;

    private long mIdleConnectionTimeout;
    private int mMinIdleConnectionSize;

    private int mWriteRetries;
    private int mReadRetries;
    private long mMaxRetryDelay;
    private long mThreadKeepAlive;

    /**
     * setEndpoints writes these three fields together and only after all hosts have parsed, so
     * they always describe the same endpoint list.
     */
    private HostPort[] mHostPorts;
    private boolean mIsEncrypted;
    
    /**
     * Public fields, so code can read or write them directly; a direct write to mRegion skips the
     * null-or-empty check in setRegion.
     */
    @Deprecated
    public AWSCredentialsProvider mProvider;
    @Deprecated
    public String mRegion;
    private DaxHostnameVerifier mHostVerifier;

    /**
     * A null argument leaves an instance with only the defaults from this(). A non-null argument
     * has every field copied, which replaces those defaults.
     */
    ClientConfig(ClientConfig anotherConfig)
    {
        this();
            if (anotherConfig != null)
            {
                mRouteManagerEnabled = anotherConfig.mRouteManagerEnabled;
                mMaxPendingConnectsPerHost = anotherConfig.mMaxPendingConnectsPerHost;
                mUnhealthyConsecutiveErrorCount = anotherConfig.mUnhealthyConsecutiveErrorCount;

                mClusterUpdateThreshold = anotherConfig.mClusterUpdateThreshold;
                mClusterUpdateInterval = anotherConfig.mClusterUpdateInterval;

                mConnectTimeout = anotherConfig.mConnectTimeout;
                mRequestTimeout = anotherConfig.mRequestTimeout;

                mHealthCheckInterval = anotherConfig.mHealthCheckInterval;
                mHealthCheckTimeout = anotherConfig.mHealthCheckTimeout;

                mIdleConnectionTimeout = anotherConfig.mIdleConnectionTimeout;
                mMinIdleConnectionSize = anotherConfig.mMinIdleConnectionSize;

                mWriteRetries = anotherConfig.mWriteRetries;
                mReadRetries = anotherConfig.mReadRetries;
                mMaxRetryDelay = anotherConfig.mMaxRetryDelay;
                mThreadKeepAlive = anotherConfig.mThreadKeepAlive;

                // Copies the array reference, so both configs share the same HostPort array.
                mHostPorts = anotherConfig.mHostPorts;
                mIsEncrypted = anotherConfig.mIsEncrypted;
                mHostVerifier = anotherConfig.mHostVerifier;
                
                mProvider = anotherConfig.mProvider;
                mRegion = anotherConfig.mRegion;
            }
    }
    
    /**
     * The endpoint fields, credentials provider and region are not touched here, so they start as
     * null or false.
     */
    public ClientConfig()
    {
        withRouteManagerEnabled(DEFAULT_ENABLE_ROUTE_MANAGER);

        withConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        withRequestTimeout(DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        withHealthCheckInterval(DEFAULT_HEALTH_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        withHealthCheckTimeout(DEFAULT_HEALTH_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        withIdleConnectionTimeout(DEFAULT_IDLE_CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        withMinIdleConnectionSize(DEFAULT_MIN_IDLE_CONNECTION_SIZE);

        withClusterUpdateInterval(DEFAULT_CLUSTER_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        withClusterUpdateThreshold(DEFAULT_CLUSTER_UPDATE_THRESHOLD_MS, TimeUnit.MILLISECONDS);

        withThreadKeepAlive(DEFAULT_THREAD_KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);

        withMaxPendingConnectsPerHost(DEFAULT_MAX_PENDING_CONNECTIONS_PER_HOST);
        withUnhealthyConsecutiveErrorCount(DEFAULT_UNHEALTHY_CONSECUTIVE_ERROR_COUNT);

        withWriteRetries(DEFAULT_WRITE_RETRIES);
        withReadRetries(DEFAULT_READ_RETRIES);
        withMaxRetryDelay(DEFAULT_MAX_RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    public boolean isEncrypted()
    {
        return mIsEncrypted;
    }
    
    public HostPort[] getHostPorts()
    {
        return mHostPorts;
    }

    public DaxHostnameVerifier getHostVerifier()
    {
        return mHostVerifier;
    }

    /**
     * Verifies hostnames by default when the endpoint uses the encrypted scheme.
     */
    public void setEndpoints(String...hosts)
    {
        setEndpoints(false, hosts);
    }
    
    /**
     * Validates that the endpoints are either all "dax", or a single "daxs". A zero-length list
     * clears the endpoints and leaves the config unencrypted.
     */
    public void setEndpoints(boolean skipHostnameVerification, String...hosts)
    {
    	HostPort[] hostPort = new HostPort[hosts.length];
    	boolean isEncrypted = false;
    	DaxHostnameVerifier hv = null;
    	
    	for (int i = 0; i < hostPort.length; i++) {
            // cannot have a mix of dax and daxs URLs
            HostPort h = HostPort.parse(hosts[i]);
            String scheme = h.scheme();
            // A mismatch at i=0 can only mean the first host is "daxs", so it switches the whole
            // list to encrypted; a mismatch at any later index is a mix of schemes.
            if (isEncrypted != scheme.equals("daxs")) {
                if (i != 0) {
                    throw new IllegalArgumentException("Inconsistency between the schemes of provided endpoints.");
                }
                isEncrypted = true;
            }

            // Only allow a single encrypted endpoint
            if (scheme.equals("daxs")) {
                // Reached at i>0 only when the first host was also "daxs", because any other mix
                // has already thrown above.
                if (i > 0) {
                    throw new IllegalArgumentException("Only one encrypted endpoint URL is allowed");
                }

                // The verifier is bound to the host of the single encrypted endpoint. With
                // verification skipped, a no-op verifier is stored instead of null.
                hv = !skipHostnameVerification
                    ? new DaxHostnameVerifier(h.host())
                    : DaxHostnameVerifier.getNoOpVerifier();
            }

            hostPort[i] = h;
        }

        // Skipping verification is only logged, not rejected, when every endpoint is plain "dax".
        if (!isEncrypted && skipHostnameVerification) {
            LOG.warn("Skipping hostname verification has no effect on unencrypted connections");
        }

        // Because fields are assigned only here, an exception during parsing leaves the previous
        // endpoint configuration unchanged.
        mHostPorts = hostPort;
        mIsEncrypted = isEncrypted;
        mHostVerifier = hv;
    }
    
    public ClientConfig withEndpoints(String...hosts)
    {
    	setEndpoints(hosts);
    	return this;
    }
    
    public ClientConfig withEndpoints(boolean skipHostnameVerification, String...hosts)
    {
    	setEndpoints(skipHostnameVerification, hosts);
    	return this;
    }

    public long getConnectTimeout()
    {
        return mConnectTimeout;
    }

    /**
     * Example: 2 seconds is stored as 2,000,000,000, and getConnectTimeout returns that nanosecond
     * value, not 2.
     */
    public void setConnectTimeout(long connectTimeout, TimeUnit unit)
    {
        mConnectTimeout = toNanos(connectTimeout, unit);
    }

    public ClientConfig withConnectTimeout(long connectTimeout, TimeUnit unit)
    {
    	setConnectTimeout(connectTimeout, unit);
    	return this;
    }
    
    public long getRequestTimeout()
    {
        return mRequestTimeout;
    }

    /**
     * The other duration setters below follow the same conversion through toNanos, so their
     * getters also return nanoseconds.
     */
    public void setRequestTimeout(long RequestTimeout, TimeUnit unit)
    {
        mRequestTimeout = toNanos(RequestTimeout, unit);
    }

    public ClientConfig withRequestTimeout(long RequestTimeout, TimeUnit unit)
    {
    	setRequestTimeout(RequestTimeout, unit);
    	return this;
    }
    
    public long getHealthCheckTimeout()
    {
        return mHealthCheckTimeout;
    }

    public void setHealthCheckTimeout(long healthCheckTimeout, TimeUnit unit)
    {
        mHealthCheckTimeout = toNanos(healthCheckTimeout, unit);
    }

    public ClientConfig withHealthCheckTimeout(long healthCheckTimeout, TimeUnit unit)
    {
    	setHealthCheckTimeout(healthCheckTimeout, unit);
    	return this;
    }
    
    public long getHealthCheckInterval()
    {
        return mHealthCheckInterval;
    }

    public void setHealthCheckInterval(long healthCheckInterval, TimeUnit unit)
    {
        mHealthCheckInterval = toNanos(healthCheckInterval, unit);
    }

    public ClientConfig withHealthCheckInterval(long healthCheckInterval, TimeUnit unit)
    {
    	setHealthCheckInterval(healthCheckInterval, unit);
    	return this;
    }
    
    public long getIdleConnectionTimeout()
    {
    	return mIdleConnectionTimeout;
    }

    public void setIdleConnectionTimeout(long idleTimeout, TimeUnit unit)
    {
    	mIdleConnectionTimeout = toNanos(idleTimeout, unit);
    }

    public ClientConfig withIdleConnectionTimeout(long idleTimeout, TimeUnit unit)
    {
    	setIdleConnectionTimeout(idleTimeout, unit);
    	return this;
    }

    public int getMinIdleConnectionSize()
    {
        return mMinIdleConnectionSize;
    }

    /**
     * The int setters in this class store the value as given, with no range check, so zero or
     * negative counts pass through unchanged.
     */
    public void setMinIdleConnectionSize(int size)
    {
        mMinIdleConnectionSize = size;
    }

    public ClientConfig withMinIdleConnectionSize(int size)
    {
        setMinIdleConnectionSize(size);
        return this;
    }

    public int getWriteRetries()
    {
        return mWriteRetries;
    }

    public void setWriteRetries(int writeRetries)
    {
        mWriteRetries = writeRetries;
    }

    public ClientConfig withWriteRetries(int writeRetries)
    {
    	setWriteRetries(writeRetries);
    	return this;
    }
    
    public int getMaxPendingConnectsPerHost()
    {
        return mMaxPendingConnectsPerHost;
    }

    public void setMaxPendingConnectsPerHost(int maxPending)
    {
        mMaxPendingConnectsPerHost = maxPending;
    }

    public ClientConfig withMaxPendingConnectsPerHost(int maxPending)
    {
    	setMaxPendingConnectsPerHost(maxPending);
    	return this;
    }
    
    public int getReadRetries()
    {
        return mReadRetries;
    }

    public void setReadRetries(int readRetries)
    {
        mReadRetries = readRetries;
    }

    public ClientConfig withReadRetries(int readRetries)
    {
    	setReadRetries(readRetries);
    	return this;
    }

    public long getThreadKeepAlive()
    {
        return mThreadKeepAlive;
    }

    /**
     * Converted like the other durations, so the 10000 ms default is read back as 10,000,000,000.
     */
    public void setThreadKeepAlive(long threadKeepAlive, TimeUnit unit)
    {
        mThreadKeepAlive = toNanos(threadKeepAlive, unit);
    }

    public ClientConfig withThreadKeepAlive(long threadKeepAlive, TimeUnit unit)
    {
    	setThreadKeepAlive(threadKeepAlive, unit);
    	return this;
    }
    
    public long getClusterUpdateInterval()
    {
        return mClusterUpdateInterval;
    }

    public void setClusterUpdateInterval(long clusterUpdateInterval, TimeUnit unit)
    {
    	mClusterUpdateInterval = toNanos(clusterUpdateInterval, unit);
    }

    public ClientConfig withClusterUpdateInterval(long clusterUpdateInterval, TimeUnit unit)
    {
    	setClusterUpdateInterval(clusterUpdateInterval, unit);
    	return this;
    }

    public long getClusterUpdateThreshold()
    {
        return mClusterUpdateThreshold;
    }

    public void setClusterUpdateThreshold(long clusterUpdateThreshold, TimeUnit unit)
    {
        mClusterUpdateThreshold = toNanos(clusterUpdateThreshold, unit);
    }

    public ClientConfig withClusterUpdateThreshold(long clusterUpdateThreshold, TimeUnit unit)
    {
    	setClusterUpdateThreshold(clusterUpdateThreshold, unit);
    	return this;
    }

    public AWSCredentialsProvider getCredentialsProvider()
    {
        return mProvider;
    }

    /**
     * Writes the same public field that the copy constructor copies, so a copied config shares the
     * same provider instance.
     */
    public void setCredentialsProvider(AWSCredentialsProvider provider)
    {
        mProvider = provider;
    }

    public ClientConfig withCredentialsProvider(AWSCredentialsProvider provider)
    {
        setCredentialsProvider(provider);
        return this;
    }

    public long getMaxRetryDelay()
    {
        return mMaxRetryDelay;
    }

    /**
     * Caps the delay between retries; a negative value becomes -1 and zero stays 0, as with the
     * other durations.
     */
    public void setMaxRetryDelay(long retryDelayCap, TimeUnit unit)
    {
        mMaxRetryDelay = toNanos(retryDelayCap, unit);
    }

    public ClientConfig withMaxRetryDelay(long retryDelayCap, TimeUnit unit)
    {
    	setMaxRetryDelay(retryDelayCap, unit);
    	return this;
    }

    public String getRegion()
    {
        return mRegion;
    }

    /**
     * Rejects null before calling getName, then stores only the region name through the String
     * overload.
     */
    public void setRegion(Region region)
    {
        if (region == null) {
            throw new IllegalArgumentException("Region must not be null");
        }
        setRegion(region.getName());
    }

    /**
     * Rejects both null and "", so after a successful call getRegion never returns an empty
     * string.
     */
    public void setRegion(String region)
    {
        if (StringUtils.isNullOrEmpty(region)) {
            throw new IllegalArgumentException("Region must not be null or empty");
        }

        this.mRegion = region;
    }

    public ClientConfig withRegion(Region region)
    {
        setRegion(region);
        return this;
    }

    public ClientConfig withRegion(String region)
    {
        setRegion(region);
        return this;
    }

    public int getUnhealthyConsecutiveErrorCount()
    {
        return mUnhealthyConsecutiveErrorCount;
    }

    public void setUnhealthyConsecutiveErrorCount(int errorCount)
    {
        mUnhealthyConsecutiveErrorCount = errorCount;
    }

    public ClientConfig withUnhealthyConsecutiveErrorCount(int errorCount)
    {
        setUnhealthyConsecutiveErrorCount(errorCount);
        return this;
    }

    /**
     * Defaults to true through the no-argument constructor.
     */
    public boolean isRouteManagerEnabled()
    {
        return mRouteManagerEnabled;
    }

    public void setRouteManagerEnabled(boolean enabled)
    {
        mRouteManagerEnabled = enabled;
    }

    public ClientConfig withRouteManagerEnabled(boolean enabled)
    {
        setRouteManagerEnabled(enabled);
        return this;
    }

    // Positive values are converted to nanoseconds, zero is kept and any negative value becomes -1.
    private static long toNanos(long timeout, TimeUnit unit)
    {
        // For non-positive values the unit is never consulted. TimeUnit.toNanos saturates at
        // Long.MAX_VALUE instead of overflowing, so a very large value in days stays positive.
        if (timeout > 0) {
            timeout = unit.toNanos(timeout);
        }

        // Example: 3 SECONDS becomes 3,000,000,000, and -5 MILLISECONDS becomes -1.
        return timeout < 0 ? -1 : timeout;
    }
}
