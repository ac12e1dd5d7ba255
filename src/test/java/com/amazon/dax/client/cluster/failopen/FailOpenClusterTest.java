/*
 * Starts DaxServer nodes on loopback ports over one shared Store, so data written through one node
 * can be read through another. Each Cluster is seeded with the address of one node and has to find
 * the other. A factory passed to the cluster records each node client's Backend, so tests can tell
 * which port a client talks to. Tests poll with await until reads are routed to the expected set
 * of ports while nodes are stopped, restarted or added, and after errors are reported on every
 * backend.
 */
package com.amazon.dax.client.cluster.failopen;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ClientConfig;
import com.amazon.dax.client.dynamodbv2.DaxClient;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.model.*;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.server.DaxServer;
import stubs.server.Store;

/** The fail-open cluster, through RouteManager and HealthStatus, on stand-in nodes that share one store. */
class FailOpenClusterTest {
    /**
     * Fixed credentials for every cluster; refresh does nothing.
     */
    private static final AWSCredentialsProvider CREDS = new AWSCredentialsProvider() {
        public AWSCredentials getCredentials() {
            return new BasicAWSCredentials("id", "secret");
        }

        public void refresh() {
        }
    };
    private final Store mStore = new Store();
    private final List<DaxServer> mNodes = new ArrayList<>();
    /** The backend of each node client the cluster made. */
    private final Map<AmazonDaxClient, Backend> mBackends = new ConcurrentHashMap<>();

    @AfterEach
    void stopNodes() throws IOException {
        for (DaxServer node : mNodes) {
            node.close();
        }
    }

    /** A cluster seeded with the second of two new nodes only. */
    private Cluster open(ClientConfig cfg) throws IOException {
        // Port 0 gives each node a free port; only the second node is given as an endpoint, so the
        // cluster has to find the first one itself.
        mNodes.addAll(List.of(new DaxServer(mStore, 0, null), new DaxServer(mStore, 0, null)));
        return new Cluster(cfg.withEndpoints("dax://127.0.0.1:" + mNodes.get(1).port()).withCredentialsProvider(CREDS),
                (pool, region, creds, el) -> {
                    DaxClient client = new DaxClient(pool, region, creds, el);
                    // Only clients made with a non-null el are recorded, and el is then cast to
                    // their Backend.
                    if (el != null) {
                        mBackends.put(client, (Backend) el);
                    }
                    return client;
                });
    }

    /** The ports that reads are routed to, from enough random picks to meet every route. */
    private Set<Integer> routed(Cluster cluster) throws IOException {
        Set<Integer> ports = new HashSet<>();
        // If picks are spread evenly over two routes, the chance that 60 picks miss one of them is
        // 2 × 2^-60.
        for (int i = 0; i < 60; i++) {
            ports.add(mBackends.get(cluster.readClient(null)).addr().getPort());
        }
        return ports;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 10 seconds; the deadline is checked after each call, so one
        // last try runs once time is up.
        for (long end = System.nanoTime() + SECONDS.toNanos(10); ; Thread.sleep(50)) {
            try {
                if (done.call()) {
                    return;
                }
            } catch (IOException e) {
                // no routes right now
            }
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }

    @Test
    void discoversRoutesRecoversAndCloses() throws Exception {
        // Health checks every 100 ms and a cluster update every second keep the waits short.
        Cluster cluster = open(new ClientConfig().withHealthCheckInterval(100, MILLISECONDS)
                .withClusterUpdateInterval(1, SECONDS));
        int leader = mNodes.get(0).port(), replica = mNodes.get(1).port();
        AmazonDaxClient writer;
        try {
            cluster.startup();
            // Both nodes must appear in routing, including the one that was not a seed.
            await(() -> routed(cluster).equals(Set.of(leader, replica)));
            writer = cluster.leaderClient(null);
            // The leader is the first node, the one that was not given as an endpoint.
            assertEquals(leader, mBackends.get(writer).addr().getPort());
            writer.createTable(new CreateTableRequest().withTableName("Tab")
                    .withKeySchema(List.of(new KeySchemaElement().withAttributeName("k").withKeyType("HASH")))
                    .withAttributeDefinitions(List.of(new AttributeDefinition("k", "S"))));
            Map<String, AttributeValue> item = Map.of("k", new AttributeValue().withS("a"));
            writer.putItem(new PutItemRequest("Tab", item));
            // The item written through the leader is read through a routed client, which works
            // because all nodes share mStore.
            assertEquals(item, cluster.readClient(null).getItem(new GetItemRequest("Tab", item)).getItem());

            // Stopping the replica has to drop it from the routes.
            mNodes.get(1).stop();
            await(() -> routed(cluster).equals(Set.of(leader)));
            // A new node on the stopped replica's port has to be routed to again.
            mNodes.add(new DaxServer(mStore, replica, null));
            await(() -> routed(cluster).equals(Set.of(leader, replica)));
            // A node on a fresh port, never given as an endpoint, has to join the routes.
            mNodes.add(new DaxServer(mStore, 0, null));
            await(() -> routed(cluster).contains(mNodes.get(3).port()));
        } finally {
            cluster.close();
        }
        // After close, no read client can be had, and the leader's client fails on use.
        assertThrows(IOException.class, () -> cluster.readClient(null));
        assertThrows(AmazonClientException.class, () -> writer.listTables());
    }

    @Test
    void noHealthyNodeStillRoutes() throws Exception {
        // Health checks are too far apart to help: only the fail-open validation can restore routes.
        try (Cluster cluster = open(new ClientConfig().withHealthCheckInterval(1, HOURS)
                .withUnhealthyConsecutiveErrorCount(0))) {
            cluster.startup();
            Set<Integer> all = Set.of(mNodes.get(0).port(), mNodes.get(1).port());
            await(() -> routed(cluster).equals(all));
            // Reports an I/O error on every backend, so that no node is left healthy.
            for (Backend be : mBackends.values()) {
                be.onIoException(new IOException("read failed"));
            }
            // Gives the cluster time to act on the errors before checking that both routes come
            // back.
            Thread.sleep(300);
            await(() -> routed(cluster).equals(all));
        }
    }
}
