/*
 * Drives SocketTubePool and the client stubs against a loopback ServerSocket that is opened on a
 * free port for each test. The tests cover reuse, reset and reaping of pooled tubes, the limit on
 * pending connects, and the authorization request that a new tube sends before its first call. In
 * the last test, a thread plays the server: it reads requests with CborInputStream and answers
 * each one with an empty CBOR array.
 */
package com.amazon.dax.client;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.CborInputStream;
import com.amazon.dax.client.generated.DaxClientStubs;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionTest {
    private ServerSocket mServer;

    @BeforeEach
    void listen() throws IOException {
        // Port 0 takes any free port; the backlog lets connects queue before accept is called.
        mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void stop() throws IOException {
        mServer.close();
    }

    /**
     * Every pool targets the test server, and each test chooses the connector, the starting tube
     * and the connect timeout.
     */
    private SocketTubePool pool(DaxConnectorBase connector, ClientTube tube, int connectTimeoutMs) {
        return new SocketTubePool(new InetSocketAddress(InetAddress.getLoopbackAddress(), mServer.getLocalPort()),
                SessionVersion.create(), connector, tube, connectTimeoutMs, 1);
    }

    private static DaxConnector plain() {
        return new DaxConnector(new Connector(2000, 1_000_000_000L), 2000, 10, "ua");
    }

    @Test
    void tubesAreReusedClosedOnResetAndReapedToTheMinimum() throws IOException {
        DaxConnector connector = plain();
        SocketTubePool pool = pool(connector, null, 2000);
        ClientTube a = pool.alloc();
        pool.recycle(a);
        // A recycled tube is handed out again before a new one is made.
        assertSame(a, pool.alloc());
        pool.reset(a);
        // reset closes the tube's socket at once.
        assertTrue(a.mSocket.isClosed());
        pool.recycle(a);
        ClientTube b = pool.alloc(), c = pool.alloc(), d = pool.alloc();
        // After the reset tube is recycled, alloc gives other tubes, so the closed one is not
        // reused.
        assertNotSame(a, b);
        pool.recycle(b);
        pool.recycle(c);
        pool.recycle(d);
        // With b, c and d idle, reaping closes b and c and leaves d, the last one recycled, open.
        pool.reapIdleTubes();
        assertTrue(b.mSocket.isClosed() && c.mSocket.isClosed());
        assertFalse(d.mSocket.isClosed());
        // A pool adopts the tube it is given.
        SocketTubePool other = pool(connector, pool.alloc(), 2000);
        // The first pool's alloc returned d, and the new pool hands out that same tube instead of
        // connecting.
        assertSame(d, other.alloc());
        pool.close();
        other.close();
    }

    @Test
    void allocPastThePendingConnectLimitTimesOut() throws IOException {
        // The server never answers the TLS handshake, so the one connect allowed stays pending.
        DaxTlsConnector connector = new DaxTlsConnector(new Connector(2000, 1_000_000_000L), 5000, 1, "ua", -1,
                DaxHostnameVerifier.getNoOpVerifier());
        SocketTubePool pool = pool(connector, null, 300);
        for (int i = 0; i < 2; i++) {
            // Both allocs fail within the 300 ms timeout, with a message that starts with Timeout.
            ConnectException e = assertThrows(ConnectException.class, pool::alloc);
            assertTrue(e.getMessage().startsWith("Timeout"), e.getMessage());
        }
        // Exactly one connection reached the server: accepting it succeeds, and a second accept
        // must time out.
        mServer.accept().close();
        mServer.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, mServer::accept, "the second alloc must not connect");
    }

    @Test
    void stubsAuthorizeANewTubeBeforeItsFirstRequestOnly() throws Exception {
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        // Counts only replies to calls other than authorization, and stops after two of them.
        Thread peer = new Thread(() -> {
            try (Socket s = mServer.accept()) {
                CborInputStream in = new CborInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                for (int replies = 0; replies < 2; ) {
                    // Each request starts with the integer 1, followed by its method id.
                    assertEquals(1, in.readInt());
                    int method = in.readInt();
                    seen.add(method);
                    if (method == DaxClientStubs.DaxMethodIds.authorizeConnection_1489122155_1_Id) {
                        // An authorization request carries five more values and gets no reply; the
                        // values are kept in order in seen.
                        for (int i = 0; i < 5; i++) {
                            seen.add(in.readObject());
                        }
                    } else {
                        // 0x80, an empty CBOR array, is the reply to each other call.
                        out.write(0x80);
                        out.flush();
                        replies++;
                    }
                }
            } catch (IOException e) {
                seen.add(e);
            }
        });
        peer.start();
        SocketTubePool pool = pool(plain(), null, 2000);
        // Fixed credentials, so the key id can be checked as sent and the signature checked by its
        // form.
        DaxClientStubs stubs = new DaxClientStubs(pool, "us-east-1", "ua", new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials("AKID", "SECRET");
            }

            @Override
            public void refresh() {
            }
        });
        // Two calls on one pooled tube: authorization must come before the first call only.
        pool.recycle(stubs.services_N1016793520_1());
        pool.recycle(stubs.services_N1016793520_1());
        peer.join(5000);
        int services = DaxClientStubs.DaxMethodIds.services_N1016793520_1_Id;
        // One authorization id, its five values, then two method ids: 1 + 5 + 2 = 8 entries.
        assertEquals(8, seen.size(), seen::toString);
        assertEquals(List.of(DaxClientStubs.DaxMethodIds.authorizeConnection_1489122155_1_Id, "AKID"), seen.subList(0, 2));
        // 64 lowercase hex digits, the form of a hex-encoded 32-byte HMAC-SHA256.
        assertTrue(((String) seen.get(2)).matches("[0-9a-f]{64}"));
        assertEquals(Collections.nCopies(2, services), seen.subList(6, 8));
        // The fifth authorization value is the user agent that was given to the stubs.
        assertEquals("ua", seen.get(5));
        pool.close();
    }
}
