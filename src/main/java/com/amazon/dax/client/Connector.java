package com.amazon.dax.client;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens connections on its own daemon threads, which end after the keep-alive time without work.
 * One Connector is shared by every DaxConnectorBase of a client or cluster.
 */
public class Connector {
    private static final Log LOG = LogFactory.getLog(Connector.class);

    /** Socket connect timeout of connectors that don't give their own. */
    final int mConnectTimeoutMs;
    private final ThreadPoolExecutor mExecutor;

    public Connector(final int connectTimeoutMs, final long threadKeepAliveNs) {
        mConnectTimeoutMs = connectTimeoutMs;
        // Core size 0 with a SynchronousQueue means tasks never queue: each runs on an idle thread
        // or a new one. A slow connect never delays another, and the thread count is bounded only
        // by how many connects callers start.
        mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, threadKeepAliveNs, TimeUnit.NANOSECONDS,
                new SynchronousQueue<Runnable>(), r -> {
                    final Thread t = new Thread(r, "DaxConnector");
                    t.setDaemon(true);
                    return t;
                });
    }

    /**
     * Runs the task on a connector thread and hands its result or failure to the listener. A
     * RuntimeException thrown by the listener is logged, so it never ends the thread.
     */
    <T> void run(final Callable<T> task, final Listener<T> listener) {
        // After close, execute throws RejectedExecutionException to the caller and the listener is
        // never called.
        mExecutor.execute(() -> {
            T value = null;
            Throwable error = null;
            try {
                value = task.call();
            } catch (final Throwable e) {
                error = e;
            }
            // The listener is called exactly once per task that runs.
            try {
                listener.handle(value, error);
            } catch (final RuntimeException e) {
                LOG.warn("Connect listener failed", e);
            }
        });
    }

    /**
     * Stops taking work. With now set, running connects are interrupted as well.
     */
    public void close(final boolean now) {
        if (now) {
            mExecutor.shutdownNow();
        } else {
            mExecutor.shutdown();
        }
    }

    /**
     * Gets the outcome of an asynchronous call: exactly one of value and e is non-null.
     */
    public interface Listener<T> {
        void handle(T value, Throwable e);
    }
}
