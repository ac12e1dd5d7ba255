package com.amazon.dax.client;

import com.amazon.dax.bits.LazyClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Makes ClientTubes to a node on the threads of a Connector. There is no connection preamble:
 * the socket is opened, its timeouts are set, and nothing is written until the first request.
 */
public abstract class DaxConnectorBase {
    /** Tube lifetime of the connectors that don't give one. */
    static final long DEFAULT_TUBE_TTL_MS = TimeUnit.MINUTES.toMillis(1L);

    private final Connector mConnector;
    private final int mReadTimeoutMs;
    /** How many connects a pool may have under way through this connector. */
    final int mMaxPendingConnects;
    private final int mConnectTimeoutMs;
    private final long mTubeTtlMs;
    private volatile boolean mClosed;

    /**
     * @param userAgent not sent when a connection opens; the stubs send it with each authorization
     * @param connectTimeoutMs -1 to use the Connector's timeout
     */
    DaxConnectorBase(final Connector connector, final int readTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent, final int connectTimeoutMs, final long tubeTtlMs) {
        mConnector = connector;
        mReadTimeoutMs = readTimeoutMs;
        mMaxPendingConnects = maxPendingConnectsPerHost;
        // Any negative value falls back, e.g. -5 uses the Connector's timeout.
        mConnectTimeoutMs = connectTimeoutMs < 0 ? connector.mConnectTimeoutMs : connectTimeoutMs;
        mTubeTtlMs = tubeTtlMs;
    }

    /**
     * Connects asynchronously; the listener gets the new tube or the failure on a connector
     * thread. The session only identifies the caller's view of the node.
     */
    public void connect(final InetSocketAddress addr, final SessionVersion session,
            final Connector.Listener<ClientTube> listener) {
        mConnector.run(() -> newTube(addr), listener);
    }

    private ClientTube newTube(final InetSocketAddress addr) throws IOException {
        if (mClosed) {
            throw new IOException("Connector is closed");
        }
        final Socket socket = new Socket();
        try {
            // The connect timeout covers only the TCP connect.
            socket.connect(addr, mConnectTimeoutMs);
            // Set before secure(), so the read timeout also bounds a TLS handshake and every later
            // read.
            socket.setSoTimeout(mReadTimeoutMs);
            // Without Nagle's delay, a small request goes out at flush.
            socket.setTcpNoDelay(true);
            // secure() runs before the clock is read, so the lifetime starts once the tube is
            // ready. With a 60000 ms TTL, a tube made at time T is handed out until T+60000.
            return new ClientTube(secure(socket, addr), LazyClock.instance().getCurrentTime() + mTubeTtlMs);
        } catch (IOException | RuntimeException e) {
            // Covers a failed handshake too, so the socket is always closed before the original
            // exception is rethrown.
            socket.close();
            throw e;
        }
    }

    /**
     * Returns the socket requests go through: the given one, or a layer on top of it.
     */
    abstract Socket secure(Socket socket, InetSocketAddress addr) throws IOException;

    /** Later connects fail; tubes already made stay open. */
    public void close() {
        // Volatile so connector threads see it.
        mClosed = true;
    }
}
