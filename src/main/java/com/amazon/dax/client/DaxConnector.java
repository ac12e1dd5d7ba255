/*
 * Makes plain TCP tubes: secure hands back the connected socket unchanged, so requests go over it
 * unencrypted, while the base class handles connecting, timeouts and tube lifetime.
 */
package com.amazon.dax.client;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Plain TCP connections.
 */
public class DaxConnector extends DaxConnectorBase {
    public DaxConnector(final Connector connector, final int readTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent) {
        // -1 makes the base class use the Connector's connect timeout.
        this(connector, readTimeoutMs, maxPendingConnectsPerHost, userAgent, -1);
    }

    public DaxConnector(final Connector connector, final int readTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent, final int connectTimeoutMs) {
        // Tubes then live for the default TTL of one minute.
        this(connector, readTimeoutMs, maxPendingConnectsPerHost, userAgent, connectTimeoutMs, null,
                DEFAULT_TUBE_TTL_MS);
    }

    /**
     * @param reserved not used; callers pass null
     */
    public DaxConnector(final Connector connector, final int requestTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent, final int connectTimeoutMs, final Object reserved, final long tubeTtlMs) {
        // The request timeout becomes the socket read timeout in the base class.
        super(connector, requestTimeoutMs, maxPendingConnectsPerHost, userAgent, connectTimeoutMs, tubeTtlMs);
    }

    @Override
    Socket secure(final Socket socket, final InetSocketAddress addr) {
        return socket;
    }
}
