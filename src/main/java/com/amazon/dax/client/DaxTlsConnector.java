package com.amazon.dax.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS connections through the platform's default SSLSocketFactory, so the peer's certificate
 * chain is checked against the default trust store. As with HTTPS connections, the certificate
 * must name the host connected to, or else the given verifier must accept the peer.
 */
public class DaxTlsConnector extends DaxConnectorBase {
    private final HostnameVerifier mVerifier;

    public DaxTlsConnector(final Connector connector, final int readTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent, final int connectTimeoutMs, final DaxHostnameVerifier verifier) {
        this(connector, readTimeoutMs, maxPendingConnectsPerHost, userAgent, connectTimeoutMs, null,
                DEFAULT_TUBE_TTL_MS, verifier);
    }

    /**
     * @param reserved not used; callers pass null
     */
    public DaxTlsConnector(final Connector connector, final int requestTimeoutMs, final int maxPendingConnectsPerHost,
            final String userAgent, final int connectTimeoutMs, final Object reserved, final long tubeTtlMs,
            final HostnameVerifier verifier) {
        super(connector, requestTimeoutMs, maxPendingConnectsPerHost, userAgent, connectTimeoutMs, tubeTtlMs);
        mVerifier = verifier;
    }

    @Override
    Socket secure(final Socket socket, final InetSocketAddress addr) throws IOException {
        // getHostString gives the name or literal the address was made with, without a reverse
        // lookup.
        final String host = addr.getHostString();
        final SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, host, addr.getPort(), true);
        // Handshaking here makes TLS failures fail the connect, which closes the socket, instead
        // of failing the first request.
        tls.startHandshake();
        final SSLSession session = tls.getSession();
        // The given verifier is asked only when the certificate doesn't name the connected host.
        if (!new DaxHostnameVerifier(host).verify(host, session) && !mVerifier.verify(host, session)) {
            throw new SSLPeerUnverifiedException("Host name verification failed for " + host);
        }
        return tls;
    }
}
