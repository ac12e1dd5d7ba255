package com.amazon.dax.client;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An endpoint URL: dax://host:port for plain connections or daxs://host:port for TLS.
 */
public final class HostPort {
    private final String mScheme;
    private final String mHost;
    private final int mPort;

    private HostPort(final String scheme, final String host, final int port) {
        mScheme = scheme;
        mHost = host;
        mPort = port;
    }

    /**
     * @throws IllegalArgumentException when the URL has another scheme, or no host or port
     */
    public static HostPort parse(final String url) {
        URI uri = null;
        try {
            // A null url throws NullPointerException here.
            uri = new URI(url);
        } catch (URISyntaxException | NullPointerException e) {
            // Reported below like any other bad URL.
        }
        if (uri == null || !("dax".equals(uri.getScheme()) || "daxs".equals(uri.getScheme()))
                || uri.getHost() == null || uri.getPort() < 0) {
            throw new IllegalArgumentException("Invalid endpoint URL: " + url
                    + ". Endpoint URLs must have the form dax://host:port or daxs://host:port");
        }
        // The scheme check is case-sensitive, so only lowercase schemes get here.
        return new HostPort(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public String scheme() {
        return mScheme;
    }

    public String host() {
        return mHost;
    }

    public int port() {
        return mPort;
    }

    @Override
    public String toString() {
        return mScheme + "://" + mHost + ":" + mPort;
    }
}
