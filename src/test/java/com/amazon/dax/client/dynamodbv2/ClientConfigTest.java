/*
 * Checks how ClientConfig parses endpoint URLs. Plain dax endpoints give host and port pairs and
 * no host verifier. A single daxs endpoint yields a verifier bound to its configured host, tried
 * here against one fixed certificate through a proxy SSLSession. Each bad endpoint list must throw
 * IllegalArgumentException and leave the endpoints set earlier unchanged.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.client.DaxHostnameVerifier;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import javax.net.ssl.SSLSession;
import org.junit.jupiter.api.Test;

class ClientConfigTest {
    // Self-signed, with the subject alternative names *.example.com and node.test.
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBVzCB/aADAgECAgkA/2hEc0EiOM8wCgYIKoZIzj0EAwIwDDEKMAgGA1UEAxMB\n"
            + "eDAgFw0yNjEyMTIxNTA2MjBaGA8yMTI2MTExODE1MDYyMFowDDEKMAgGA1UEAxMB\n"
            + "eDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBsXoSBuA7euiwX90v6xS36ggaU8\n"
            + "Vz6zb2QbJ9VS1tPO7qhbe4r7t0Bi5j4ffSTWlnaIhyLVaNoXucQVUDZDrjSjRjBE\n"
            + "MB0GA1UdDgQWBBSK5IzcOl9vG3+jsBj+WF9RXOBHdjAjBgNVHREEHDAagg0qLmV4\n"
            + "YW1wbGUuY29tgglub2RlLnRlc3QwCgYIKoZIzj0EAwIDSQAwRgIhAL5X3n3PmDBs\n"
            + "APQnD6I9XfOIRI3gWHaN8+HYTRcgIBy9AiEA5RVqFN5ZFDxzBkyy0o1xRXuKU2IT\n"
            + "h3DOsh/QhNpZ/NI=\n-----END CERTIFICATE-----\n";

    private static boolean accepts(ClientConfig cfg) throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERT.getBytes(StandardCharsets.US_ASCII)));
        // The proxy answers every SSLSession method with the one-certificate array, so only
        // methods that return a Certificate array can be called on it.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (p, m, a) -> new Certificate[] {cert});
        // The host connected to is an address; only the configured host counts.
        return cfg.getHostVerifier().verify("10.0.0.1", session);
    }

    @Test
    void endpointsShareOneSchemeAndTheEncryptedOneBindsTheVerifier() throws Exception {
        ClientConfig cfg = new ClientConfig().withEndpoints("dax://a:8111", "dax://127.0.0.1:8112");
        assertFalse(cfg.isEncrypted());
        assertNull(cfg.getHostVerifier());
        assertEquals("dax://127.0.0.1:8112", cfg.getHostPorts()[1].toString());
        assertEquals(8112, cfg.getHostPorts()[1].port());

        // The verifier matches the configured host against the certificate's names. node.test
        // matches exactly and c1.example.com through the wildcard, which covers one label only, so
        // a.b.example.com is refused.
        assertTrue(accepts(new ClientConfig().withEndpoints("daxs://node.test:9111")));
        assertTrue(accepts(new ClientConfig().withEndpoints("daxs://c1.example.com:9111")));
        assertFalse(accepts(new ClientConfig().withEndpoints("daxs://other.test:9111")));
        assertFalse(accepts(new ClientConfig().withEndpoints("daxs://a.b.example.com:9111")));
        // Passing true before the endpoints swaps in the shared no-op verifier, which accepts a
        // host the certificate does not name.
        assertTrue(accepts(new ClientConfig().withEndpoints(true, "daxs://other.test:9111")));
        assertSame(DaxHostnameVerifier.getNoOpVerifier(),
                new ClientConfig().withEndpoints(true, "daxs://other.test:9111").getHostVerifier());

        // The bad lists mix the two schemes, hold two encrypted endpoints, use another scheme,
        // leave out the port, have a malformed scheme, lack a scheme, or put a space in the host.
        for (String[] bad : new String[][] {{"dax://a:1", "daxs://b:2"}, {"daxs://a:1", "dax://b:2"},
                {"daxs://a:1", "daxs://b:2"}, {"http://a:1"}, {"dax://a"}, {"dax:/a:1"}, {"a:1"}, {"dax://a b:1"}}) {
            // A fresh config for each case shows that a refused set changes nothing, since the
            // earlier endpoint is still read back.
            ClientConfig kept = new ClientConfig().withEndpoints("dax://a:1");
            assertThrows(IllegalArgumentException.class, () -> kept.setEndpoints(bad), String.join(",", bad));
            assertEquals("dax://a:1", kept.getHostPorts()[0].toString());
        }
    }
}
