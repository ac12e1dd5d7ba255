/*
 * Runs a cluster client against two in-process servers that share one store, and checks what it
 * does as the nodes change. Only the replica's endpoint is given, yet the client must find both
 * nodes and send writes to the leader. It must then drop a stopped node from read routing, take
 * back one restarted on the same port, and add a brand-new node. After close it must refuse to
 * route. The factory passed to Cluster records each node client with its backend in mBackends, so
 * routed() can turn the client picked for a read into a port. await() polls such checks until they
 * hold or ten seconds pass.
 */
package com.amazon.dax.client.cluster.standard;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazon.dax.client.dynamodbv2.ClientConfig;
import com.amazon.dax.client.dynamodbv2.DaxClient;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.model.*;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.Test;
import stubs.server.DaxServer;
import stubs.server.Store;

/** The standard cluster on stand-in nodes that share one store. */
class StandardClusterTest {
    /**
     * Fixed credentials for every node client; refresh has nothing to reload.
     */
    private static final AWSCredentialsProvider CREDS = new AWSCredentialsProvider() {
        public AWSCredentials getCredentials() {
            return new BasicAWSCredentials("id", "secret");
        }

        public void refresh() {
        }
    };
    /** The backend of each node client the cluster made. */
    private final Map<AmazonDaxClient, Backend> mBackends = new ConcurrentHashMap<>();

    /** The ports that reads are routed to, from enough random picks to meet every route. */
    private Set<Integer> routed(Cluster cluster) throws IOException {
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < 60; i++) {
            // A route missed by chance in these sixty picks only delays await, which calls routed
            // again on its next try. A client stored without a backend would give null here.
            ports.add(mBackends.get(cluster.readClient(null)).addr().getPort());
        }
        return ports;
    }

    static AttributeValue s(String value) {
        return new AttributeValue().withS(value);
    }

    static void await(Callable<Boolean> done) throws Exception {
        // The loop sleeps 50 ms between tries and fails the assertion once ten seconds have passed
        // since the first try; nanoTime suits this because only elapsed time matters.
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
        Store store = new Store();
        List<DaxServer> nodes = new ArrayList<>(List.of(new DaxServer(store, 0, null), new DaxServer(store, 0, null)));
        int leader = nodes.get(0).port(), replica = nodes.get(1).port();
        // Only the replica is listed as an endpoint, so the leader can be reached only through
        // discovery. Health checks every 100 ms and membership updates every second keep the
        // awaits short.
        Cluster cluster = new Cluster(new ClientConfig().withEndpoints("dax://127.0.0.1:" + replica).withCredentialsProvider(CREDS)
                .withHealthCheckInterval(100, MILLISECONDS).withClusterUpdateInterval(1, SECONDS),
                (pool, region, creds, el) -> {
                    DaxClient client = new DaxClient(pool, region, creds, el);
                    // Only clients made with a non-null last argument are recorded, and the cast
                    // expects that argument to be a Backend.
                    if (el != null) {
                        mBackends.put(client, (Backend) el);
                    }
                    return client;
                });
        AmazonDaxClient writer;
        try {
            cluster.startup();
            // Reads reaching both ports shows that discovery found the leader from the replica's
            // endpoint alone.
            await(() -> routed(cluster).equals(Set.of(leader, replica)));
            writer = cluster.leaderClient(null);
            assertEquals(leader, mBackends.get(writer).addr().getPort());
            writer.createTable(new CreateTableRequest().withTableName("Tab")
                    .withKeySchema(List.of(new KeySchemaElement().withAttributeName("k").withKeyType("HASH")))
                    .withAttributeDefinitions(List.of(new AttributeDefinition("k", "S"))));
            writer.putItem(new PutItemRequest("Tab", Map.of("k", s("a"), "v", s("1"))));
            // The write made through the leader is read back through whichever node the cluster
            // picks, which works because both servers share one store.
            assertEquals(s("1"), cluster.readClient(null)
                    .getItem(new GetItemRequest("Tab", Map.of("k", s("a")))).getItem().get("v"));

            // Stopping the replica must remove it from routing before a server comes back on its
            // port.
            nodes.get(1).stop();
            await(() -> routed(cluster).equals(Set.of(leader)));
            nodes.add(new DaxServer(store, replica, null));
            await(() -> routed(cluster).equals(Set.of(leader, replica)));
            // This third node has a port that no endpoint names, so only discovery can add it to
            // routing.
            nodes.add(new DaxServer(store, 0, null));
            await(() -> routed(cluster).contains(nodes.get(3).port()));
        } finally {
            cluster.close();
            for (DaxServer node : nodes) {
                node.close();
            }
        }
        // After close there is no read route, and the leader client handed out earlier fails as
        // well.
        assertThrows(IOException.class, () -> cluster.readClient(null));
        assertThrows(AmazonClientException.class, () -> writer.listTables());
    }
}
