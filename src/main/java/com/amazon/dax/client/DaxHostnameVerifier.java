package com.amazon.dax.client;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a TLS peer whose certificate names the one host this verifier was made for, whatever
 * address the connection went to. A name "*.rest" in the certificate stands for one label.
 */
public class DaxHostnameVerifier implements HostnameVerifier {
    /**
     * Shared because it has no state beyond the null host.
     */
    private static final DaxHostnameVerifier cNoOpVerifier = new DaxHostnameVerifier(null);

    /** Null for the verifier that accepts every peer. */
    private final String mHost;

    public DaxHostnameVerifier(final String host) {
        mHost = host;
    }

    /** Used when hostname verification is skipped. */
    public static DaxHostnameVerifier getNoOpVerifier() {
        return cNoOpVerifier;
    }

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        if (mHost == null) {
            return true;
        }
        try {
            // The first entry of the chain is the peer's own certificate.
            final Certificate[] chain = session.getPeerCertificates();
            // Subject alternative names are (type, value) pairs: type 2 is a DNS name, 7 an IP address.
            final Collection<List<?>> names = ((X509Certificate) chain[0]).getSubjectAlternativeNames();
            if (names != null) {
                // Requiring dot > 0 means a host with no dot, or a leading one, never matches a
                // wildcard.
                final int dot = mHost.indexOf('.');
                for (final List<?> name : names) {
                    // String.valueOf also covers entries whose value isn't a String; IP address
                    // entries are compared as text.
                    final String n = String.valueOf(name.get(1));
                    if (n.equalsIgnoreCase(mHost)
                            || (n.startsWith("*.") && dot > 0 && n.substring(1).equalsIgnoreCase(mHost.substring(dot)))) {
                        return true;
                    }
                }
            }
        } catch (final SSLPeerUnverifiedException | CertificateParsingException e) {
            // No usable certificate: not verified.
        }
        return false;
    }
}
