package com.amazon.dax.client;

import com.amazon.dax.bits.LazyClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A pool of socket connections to one node. Idle tubes are reused, most recently used first, until
 * their lifetime (the connector's tube TTL) ends. New tubes come from the connector; at most its
 * limit of connects are under way at once, and an alloc waits at most the connect timeout.
 */
public class SocketTubePool implements TubePool {
    // The defaults of ClientConfig, for pools made from a host name and port.
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 1000;
    private static final int DEFAULT_REQUEST_TIMEOUT_MS = 60000;
    private static final int DEFAULT_MAX_PENDING_CONNECTS_PER_HOST = 10;
    private static final long DEFAULT_THREAD_KEEP_ALIVE_NS = TimeUnit.SECONDS.toNanos(10L);
    private static final int DEFAULT_MIN_IDLE_CONNECTION_SIZE = 1;

    private final InetSocketAddress mAddr;
    private final SessionVersion mSession;
    private final DaxConnectorBase mConnector;
    private final int mConnectTimeoutMs;
    private final int mMinIdleConnectionSize;
    /** Most recently used first. */
    private final ArrayDeque<ClientTube> mIdle = new ArrayDeque<>();
    private int mPending;
    private boolean mClosed;

    public SocketTubePool(final String hostname, final int port, final String userAgent) {
        this(hostname, port, userAgent, DaxConnectorBase.DEFAULT_TUBE_TTL_MS);
    }

    public SocketTubePool(final String hostname, final int port, final String userAgent, final long tubeTtlMs) {
        this(new InetSocketAddress(hostname, port), SessionVersion.create(),
                new DaxConnector(new Connector(DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_THREAD_KEEP_ALIVE_NS),
                        DEFAULT_REQUEST_TIMEOUT_MS, DEFAULT_MAX_PENDING_CONNECTS_PER_HOST, userAgent, -1, null,
                        tubeTtlMs),
                null, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_MIN_IDLE_CONNECTION_SIZE);
    }

    /**
     * @param tube a connected tube the pool adopts as its first idle tube, or null
     */
    public SocketTubePool(final InetSocketAddress addr, final SessionVersion session, final DaxConnectorBase connector,
            final ClientTube tube, final int connectTimeoutMs, final int minIdleConnectionSize) {
        mAddr = addr;
        mSession = session;
        mConnector = connector;
        mConnectTimeoutMs = connectTimeoutMs;
        mMinIdleConnectionSize = minIdleConnectionSize;
        if (tube != null) {
            mIdle.add(tube);
        }
    }

    /**
     * @param reserved not used; callers pass null
     */
    public SocketTubePool(final InetSocketAddress addr, final SessionVersion session, final DaxConnectorBase connector,
            final ClientTube tube, final int connectTimeoutMs, final Object reserved, final int minIdleConnectionSize) {
        this(addr, session, connector, tube, connectTimeoutMs, minIdleConnectionSize);
    }

    @Override
    public ClientTube alloc() throws IOException {
        // One deadline covers both waiting for a free slot and the connect. With 1000 ms, a 300 ms
        // wait leaves 700 ms for the connect.
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(mConnectTimeoutMs);
        final CompletableFuture<ClientTube> result = new CompletableFuture<>();
        try {
            synchronized (this) {
                if (mClosed) {
                    throw new IOException("Connection pool to " + mAddr + " is closed");
                }
                while (true) {
                    // Takes the most recently used tube; expired tubes are closed and the loop
                    // tries the next.
                    final ClientTube tube = mIdle.pollFirst();
                    if (tube != null) {
                        if (LazyClock.instance().getCurrentTime() < tube.mExpiry) {
                            return tube;
                        }
                        tube.close();
                    } else if (mPending < mConnector.mMaxPendingConnects) {
                        break;
                    } else {
                        // Wait for a recycled tube or for a connect to finish.
                        final long left = deadline - System.nanoTime();
                        if (left <= 0) {
                            throw timeout();
                        }
                        // Releases the monitor until recycle or a finished connect calls
                        // notifyAll; the loop rechecks everything after any wakeup.
                        TimeUnit.NANOSECONDS.timedWait(this, left);
                    }
                }
                // Counted under the lock before the connect starts, so concurrent allocs see the
                // slot as taken.
                mPending++;
            }
            mConnector.connect(mAddr, mSession, (tube, e) -> {
                synchronized (this) {
                    // Decremented on failure as well as success, so waiters always get a chance at
                    // the slot.
                    mPending--;
                    notifyAll();
                }
                // A tube that comes after the caller gave up joins the idle tubes.
                if (e != null) {
                    result.completeExceptionally(e);
                } else if (!result.complete(tube)) {
                    recycle(tube);
                }
            });
            try {
                // A deadline already past makes get time out at once unless the tube is already
                // there.
                return result.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (final TimeoutException e) {
                // If the tube arrived just before this, completeExceptionally loses the race and
                // get() returns the tube instead of failing.
                result.completeExceptionally(timeout());
                return result.get();
            }
        } catch (final ExecutionException e) {
            // IOExceptions from the connect are rethrown as they are; other causes are wrapped.
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (final InterruptedException e) {
            // Completing the result here makes a tube that arrives later go to the idle tubes.
            result.completeExceptionally(e);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted waiting for a connection to " + mAddr);
        }
    }

    private ConnectException timeout() {
        return new ConnectException("Timeout waiting for a connection to " + mAddr);
    }

    @Override
    public void recycle(final ClientTube tube) {
        // A closed socket is never pooled.
        if (tube == null || tube.mSocket.isClosed()) {
            return;
        }
        synchronized (this) {
            // Tubes returned after close or past their expiry are closed, outside the lock.
            if (!mClosed && LazyClock.instance().getCurrentTime() < tube.mExpiry) {
                mIdle.addFirst(tube);
                notifyAll();
                return;
            }
        }
        tube.close();
    }

    @Override
    public void reset(final ClientTube tube) {
        if (tube != null) {
            tube.close();
        }
    }

    @Override
    public synchronized void close() {
        mClosed = true;
        // Keeps no idle tubes; tubes in use are closed when they are recycled.
        reap(0);
    }

    /**
     * Closes the least recently used idle tubes until the minimum idle size is left.
     */
    @Override
    public synchronized void reapIdleTubes() {
        reap(mMinIdleConnectionSize);
    }

    private void reap(final int keep) {
        while (mIdle.size() > keep) {
            // The last entry is the least recently used.
            mIdle.pollLast().close();
        }
    }
}
