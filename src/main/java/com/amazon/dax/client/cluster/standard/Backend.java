package com.amazon.dax.client.cluster.standard;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.SessionVersion;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ExceptionListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One node of a {@link Cluster}. It is routable while healthy: the cluster's health checks call
 * {@link #up} and {@link #down}, and consecutive I/O failures on its client take it down as well.
 */
class Backend implements ExceptionListener {
    private final Cluster mCluster;
    /**
     * The address is fixed at construction and is this backend's key in the cluster's map.
     * update() replaces only the endpoint data.
     */
    private final InetSocketAddress mAddr;
    private final int mErrorCountForUnhealthy;
    private final AtomicInteger mErrorCount = new AtomicInteger();
    private volatile ServiceEndpoint mEndpoint;
    private volatile AmazonDaxClient mClient;
    private volatile boolean mHealthy;

    /**
     * The cluster sets this when the backend is first added. Each health-check run reads it, and
     * results from another session are dropped.
     */
    volatile SessionVersion mSession;
    volatile boolean mClosed;
    ScheduledFuture<?> mConnect;
    volatile long mPingLatency;

    Backend(Cluster cluster, ServiceEndpoint ep, int errorCountForUnhealthy) throws IOException {
        mCluster = cluster;
        mEndpoint = ep;
        mAddr = Cluster.toAddr(ep);
        mErrorCountForUnhealthy = errorCountForUnhealthy;
    }

    InetSocketAddress addr() {
        return mAddr;
    }

    SessionVersion session() {
        return mSession;
    }

    boolean leader() {
        return mEndpoint.role() == ServiceEndpoint.Role.LEADER;
    }

    /** The node's client; null while the node is down. */
    AmazonDaxClient client() {
        return mClient;
    }

    boolean active() {
        return mHealthy && !mClosed;
    }

    boolean healthy() {
        return mHealthy;
    }

    void setHealthy(boolean healthy) {
        mHealthy = healthy;
    }

    void resetErrorCount() {
        mErrorCount.set(0);
    }

    /**
     * Takes the endpoint data of a fresh backend for the same address.
     *
     * @return true when the node's role changed, so the routes must be rebuilt
     */
    boolean update(Backend fresh) {
        boolean wasLeader = leader();
        mEndpoint = fresh.mEndpoint;
        return wasLeader != leader();
    }

    /** Routes to the node through the given client. */
    void up(AmazonDaxClient client) {
        mClient = client;
        mCluster.addRoute(this);
    }

    /** Takes the node out of the routes and shuts its client down. */
    void down() {
        // The route is removed before the client is shut down, so new requests stop picking this
        // client first. Swapping the field under the lock means only one of several concurrent
        // callers shuts a given client down.
        mCluster.removeRoute(this);
        AmazonDaxClient client;
        synchronized (this) {
            client = mClient;
            mClient = null;
        }
        if (client != null) {
            client.shutdown();
        }
    }

    /** Stops the health checks and takes the node down for good. */
    void close() {
        // Setting mClosed first keeps a health check that is still running from bringing the node
        // back up. cancel(false) lets that run finish.
        mClosed = true;
        if (mConnect != null) {
            mConnect.cancel(false);
        }
        down();
    }

    @Override
    public String toString() {
        return mAddr.toString();
    }

    @Override
    public boolean isStandardRouteManagerType() {
        return true;
    }

    @Override
    public void onSuccess() {
        resetErrorCount();
    }

    @Override
    public void onIoException(IOException e) {
        // The failure that reaches the limit takes the node down; the health checks bring it back.
        if (mErrorCount.incrementAndGet() >= mErrorCountForUnhealthy && mHealthy) {
            setHealthy(false);
            down();
        }
    }
}
