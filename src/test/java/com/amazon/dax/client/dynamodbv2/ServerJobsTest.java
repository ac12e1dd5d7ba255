/*
 * Runs the client's single-item, table, metadata and connection operations against a local
 * DaxServer over a real socket. start opens one shared server and client and creates Items, with
 * string hash key pk and numeric range key sk, which the item methods write into. stop shuts the
 * client down and then closes the server. Methods that count authorizations, reap connections,
 * stop the server or use TLS open their own DaxServer, so the shared server's connection state is
 * left alone. The helpers key, s, n and item keep request literals short.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.generated.DaxClientStubs.DaxMethodIds;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.model.*;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.DaxServer;

/** The single-item, table, metadata and connection jobs against the server stand-in. */
class ServerJobsTest {
    /**
     * Fixed credentials, given to every client built through config and to the region constructor.
     * refresh has nothing to reload.
     */
    static final AWSCredentialsProvider CREDS = new AWSCredentialsProvider() {
        public AWSCredentials getCredentials() {
            return new BasicAWSCredentials("id", "secret");
        }

        public void refresh() {
        }
    };
    private static DaxServer cServer;
    private static DaxClient cClient;

    @BeforeAll
    static void start() throws Exception {
        cServer = new DaxServer();
        cClient = DaxClient.newTestInstance("127.0.0.1", cServer.port());
        // Items has a composite key, so every item and key map below must carry both pk as a
        // string and sk as a number.
        cClient.createTable(new CreateTableRequest().withTableName("Items")
                .withKeySchema(List.of(key("pk", "HASH"), key("sk", "RANGE")))
                .withAttributeDefinitions(List.of(new AttributeDefinition("pk", "S"), new AttributeDefinition("sk", "N"))));
    }

    @AfterAll
    static void stop() throws Exception {
        cClient.shutdown();
        cServer.close();
    }

    static KeySchemaElement key(String name, String type) {
        return new KeySchemaElement().withAttributeName(name).withKeyType(type);
    }

    static AttributeValue s(String s) {
        return new AttributeValue().withS(s);
    }

    static AttributeValue n(String n) {
        return new AttributeValue().withN(n);
    }

    /**
     * Reads the arguments as alternating name and value pairs: item("pk", s("a"), "sk", n("1"))
     * gives {pk=a, sk=1}. An odd count throws ArrayIndexOutOfBoundsException at the last name, a
     * non-String name or non-AttributeValue value throws ClassCastException, and a repeated name
     * keeps its last value.
     */
    static Map<String, AttributeValue> item(Object... nameValues) {
        Map<String, AttributeValue> item = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            item.put((String) nameValues[i], (AttributeValue) nameValues[i + 1]);
        }
        return item;
    }

    /**
     * The endpoint scheme selects the transport: dax is plain and daxs is TLS. The fixed
     * credentials are attached.
     */
    private static ClientConfig config(String endpoint) {
        return new ClientConfig().withEndpoints(endpoint).withCredentialsProvider(CREDS);
    }

    @Test
    void openClientsPlainAndTls() throws Exception {
        // One client comes from the builder and one from the host, port, region and credentials
        // constructor. Both must see the Items table that start created.
        assertTrue(DaxClient.builder(config("dax://127.0.0.1:" + cServer.port())).build().listTables().getTableNames().contains("Items"));
        assertEquals("Items", new DaxClient("127.0.0.1", cServer.port(), "us-west-2", CREDS).describeTable("Items").getTable().getTableName());
        // Setting the server's TLS context as the JVM default lets the daxs clients below accept
        // the server's certificate.
        SSLContext.setDefault(DaxServer.tlsContext());
        // The TLS server shares the plain server's store, so Items, with its two key attributes,
        // is visible through it.
        try (DaxServer tls = new DaxServer(cServer.store(), 0, DaxServer.tlsContext())) {
            assertEquals(2, DaxClient.builder(config("daxs://127.0.0.1:" + tls.port())).build().defineKeySchema("Items").size());
            DaxClient wrongName = DaxClient.builder(config("daxs://localhost:" + tls.port())).build();
            assertInstanceOf(SSLPeerUnverifiedException.class, assertThrows(AmazonClientException.class,
                    () -> wrongName.listTables()).getCause());
        }
    }

    @Test
    void authorizeBeforeFirstRequestAndAfterWindow() throws Exception {
        // A private server, so its authCounts reflects only this client.
        try (DaxServer server = new DaxServer()) {
            DaxClient client = DaxClient.newTestInstance("127.0.0.1", server.port());
            // With a 1000 ms window, two calls in a row share one authorization. After sleeping
            // 1100 ms, the window has passed and the next call authorizes again on the same
            // connection, so the single count goes from 1 to 2.
            client.setAuthTTLMillis(1000);
            client.listTables();
            client.listTables();
            assertEquals(List.of(1), server.authCounts());
            Thread.sleep(1100);
            client.listTables();
            assertEquals(List.of(2), server.authCounts());
            client.shutdown();
        }
    }

    @Test
    void putItemWithConditionAndAllOld() {
        // l holds a one-element list; the second put's condition depends on it.
        Map<String, AttributeValue> first = item("pk", s("put"), "sk", n("1"), "v", s("abc"), "l", new AttributeValue().withL(List.of(n("1"))));
        // attribute_not_exists(pk) holds because nothing has this key yet. ALL_OLD gives null
        // attributes when no item was replaced.
        assertNull(cClient.putItem(new PutItemRequest("Items", first).withConditionExpression("attribute_not_exists(pk)")
                .withReturnValues("ALL_OLD")).getAttributes());
        // sk "1.0" is the same number as "1", so this put targets the item just written.
        Map<String, AttributeValue> second = item("pk", s("put"), "sk", n("1.0"), "v", s("xyz"));
        // Each clause holds against the first item: "abc" begins with "ab", size(l) is 1, which is
        // in (1, 2), and l has type L. ALL_OLD returns the replaced item's attributes.
        PutItemResult replaced = cClient.putItem(new PutItemRequest("Items", second).withReturnValues("ALL_OLD")
                .withConditionExpression("begins_with(#v, :a) AND size(l) IN (:one, :two) AND attribute_type(l, :L)")
                .withExpressionAttributeNames(Map.of("#v", "v"))
                .withExpressionAttributeValues(Map.of(":a", s("ab"), ":one", n("1"), ":two", n("2"), ":L", s("L"))));
        assertEquals(first.get("v"), replaced.getAttributes().get("v"));
        assertEquals(first.get("l"), replaced.getAttributes().get("l"));
        // The item now exists, so the same condition fails.
        assertThrows(ConditionalCheckFailedException.class, () -> cClient.putItem(
                new PutItemRequest("Items", first).withConditionExpression("attribute_not_exists(pk)")));
    }

    @Test
    void getItemWithProjectionAndConsistentRead() {
        // b wraps bytes 1 and 2 at offset 1 of a three-byte array. Only those two remaining bytes
        // may be stored, which the read below checks.
        cClient.putItem(new PutItemRequest("Items", item("pk", s("get"), "sk", n("2"), "a", s("x"),
                "b", new AttributeValue().withB(ByteBuffer.wrap(new byte[] {0, 1, 2}, 1, 2)),
                "m", new AttributeValue().withM(Map.of("l", new AttributeValue().withL(List.of(n("7"), n("8"))))))));
        // The boolean argument asks for a consistent read.
        GetItemResult whole = cClient.getItem(new GetItemRequest("Items", item("pk", s("get"), "sk", n("2")), true));
        assertEquals(s("x"), whole.getItem().get("a"));
        assertEquals(s("get"), whole.getItem().get("pk"));
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2}), whole.getItem().get("b").getB());
        // #m.l[1] keeps only the second list element, 8, still nested under m and l. The
        // projection also names nothing, which is absent from the item and is left out of the
        // result rather than raising an error.
        Map<String, AttributeValue> projected = cClient.getItem(new GetItemRequest("Items", item("pk", s("get"), "sk", n("2")))
                .withProjectionExpression("#m.l[1], sk, nothing").withExpressionAttributeNames(Map.of("#m", "m"))
                .withConsistentRead(true)).getItem();
        assertEquals(item("m", new AttributeValue().withM(Map.of("l", new AttributeValue().withL(List.of(n("8"))))),
                "sk", n("2")), projected);
        // sk 3 was never written, so the item is null.
        assertNull(cClient.getItem("Items", item("pk", s("get"), "sk", n("3"))).getItem());
    }

    @Test
    void updateItemActionsAndReturnValues() {
        Map<String, AttributeValue> key = item("pk", s("upd"), "sk", n("3"));
        Map<String, AttributeValue> start = new HashMap<>(key);
        start.putAll(item("c", n("5"), "l", new AttributeValue().withL(List.of(s("a"))), "r", s("gone"),
                "ss", new AttributeValue().withSS(List.of("x", "y"))));
        cClient.putItem("Items", start);
        // Traced: c becomes 5 + 2 = 7. d is missing, so if_not_exists yields 2, and 2 - 1 = 1. l
        // becomes [a] plus [b] = [a, b]. r is removed. ADD creates n = 1 and ns = {4}. DELETE
        // drops y from {x, y}, leaving {x}.
        UpdateItemResult result = cClient.updateItem(new UpdateItemRequest().withTableName("Items").withKey(key)
                .withUpdateExpression("SET c = c + :two, d = if_not_exists(d, :two) - :one, l = list_append(l, :l) "
                        + "REMOVE r ADD n :one, ns :ns DELETE ss :y")
                .withExpressionAttributeValues(Map.of(":one", n("1"), ":two", n("2"), ":y", new AttributeValue().withSS(List.of("y")),
                        ":l", new AttributeValue().withL(List.of(s("b"))), ":ns", new AttributeValue().withNS(List.of("4"))))
                .withReturnValues("ALL_NEW"));
        Map<String, AttributeValue> expected = new HashMap<>(key);
        expected.putAll(item("c", n("7"), "d", n("1"), "l", new AttributeValue().withL(List.of(s("a"), s("b"))),
                "n", n("1"), "ns", new AttributeValue().withNS(List.of("4")), "ss", new AttributeValue().withSS(List.of("x"))));
        assertEquals(expected, result.getAttributes());
        // The condition holds because c is 7, which is > 2, and ss {x} has no z. UPDATED_OLD
        // returns only the changed attribute c with its old value 7.
        assertEquals(item("c", n("7")), cClient.updateItem(new UpdateItemRequest().withTableName("Items").withKey(key)
                .withUpdateExpression("SET c = :one").withConditionExpression("c > :two AND NOT contains(ss, :z)")
                .withExpressionAttributeValues(Map.of(":one", n("1"), ":two", n("2"), ":z", s("z")))
                .withReturnValues("UPDATED_OLD")).getAttributes());
    }

    @Test
    void deleteItemWithCondition() {
        Map<String, AttributeValue> key = item("pk", s("del"), "sk", n("4"));
        Map<String, AttributeValue> stored = new HashMap<>(key);
        stored.put("v", n("10"));
        cClient.putItem("Items", stored);
        // v is 10, so neither v < 9 nor v = 9 holds and the delete is refused.
        DeleteItemRequest tooSmall = new DeleteItemRequest("Items", key).withConditionExpression("v < :v OR v = :v")
                .withExpressionAttributeValues(Map.of(":v", n("9")));
        assertThrows(ConditionalCheckFailedException.class, () -> cClient.deleteItem(tooSmall));
        // 1e1 is 10, so 9.5 ≤ 10 ≤ 10 holds and ALL_OLD returns the whole stored item.
        assertEquals(stored, cClient.deleteItem(new DeleteItemRequest("Items", key, "ALL_OLD")
                .withConditionExpression("v BETWEEN :a AND :b").withExpressionAttributeValues(Map.of(":a", n("9.5"), ":b", n("1e1"))))
                .getAttributes());
        // The conditional delete really removed the item.
        assertNull(cClient.getItem("Items", key).getItem());
    }

    @Test
    void tableOperations() {
        for (String name : List.of("J18a", "J18b", "J18c")) {
            cClient.createTable(new CreateTableRequest().withTableName(name).withKeySchema(List.of(key("id", "HASH")))
                    .withAttributeDefinitions(List.of(new AttributeDefinition("id", "N")))
                    .withProvisionedThroughput(new ProvisionedThroughput().withReadCapacityUnits(1L).withWriteCapacityUnits(1L)));
        }
        // Listing starts after J18a with limit 1, giving J18b. LastEvaluatedTableName is the start
        // point for the next page.
        ListTablesResult page = cClient.listTables("J18a", 1);
        assertEquals(List.of("J18b"), page.getTableNames());
        assertEquals("J18b", page.getLastEvaluatedTableName());
        // Only the first name is checked because other tables may sort after J18c.
        assertEquals(List.of("J18c"), cClient.listTables("J18b", 5).getTableNames().subList(0, 1));
        // Adds attribute g and index byG keyed on it, and raises read capacity to 7 and write to 3
        // in the same call.
        TableDescription updated = cClient.updateTable(new UpdateTableRequest().withTableName("J18a")
                .withAttributeDefinitions(List.of(new AttributeDefinition("g", "S")))
                .withGlobalSecondaryIndexUpdates(List.of(new GlobalSecondaryIndexUpdate().withCreate(
                        new CreateGlobalSecondaryIndexAction().withIndexName("byG").withKeySchema(List.of(key("g", "HASH")))
                                .withProjection(new Projection().withProjectionType("ALL")))))
                .withProvisionedThroughput(new ProvisionedThroughput().withReadCapacityUnits(7L).withWriteCapacityUnits(3L)))
                .getTableDescription();
        assertEquals(7L, updated.getProvisionedThroughput().getReadCapacityUnits());
        assertEquals("byG", updated.getGlobalSecondaryIndexes().get(0).getIndexName());
        // The existing id definition plus the new g.
        assertEquals(2, updated.getAttributeDefinitions().size());
        // Dropping the only index leaves the index list null rather than empty.
        assertNull(cClient.updateTable(new UpdateTableRequest().withTableName("J18a").withGlobalSecondaryIndexUpdates(List.of(
                new GlobalSecondaryIndexUpdate().withDelete(new DeleteGlobalSecondaryIndexAction().withIndexName("byG")))))
                .getTableDescription().getGlobalSecondaryIndexes());
        // An index update with neither create nor delete is rejected.
        assertThrows(AmazonServiceException.class, () -> cClient.updateTable(new UpdateTableRequest().withTableName("J18a")
                .withGlobalSecondaryIndexUpdates(List.of(new GlobalSecondaryIndexUpdate()))));
        assertEquals("J18a", cClient.describeTable("J18a").getTable().getTableName());
        // The delete reports DELETING, yet describeTable right after finds no table.
        assertEquals("DELETING", cClient.deleteTable("J18a").getTableDescription().getTableStatus());
        AmazonServiceException gone = assertThrows(AmazonServiceException.class, () -> cClient.describeTable("J18a"));
        assertEquals("ResourceNotFoundException", gone.getErrorCode());
        DescribeLimitsResult limits = cClient.describeLimits(new DescribeLimitsRequest());
        assertTrue(limits.getAccountMaxReadCapacityUnits() >= limits.getTableMaxReadCapacityUnits());
    }

    @Test
    void metadataCalls() {
        // The key schema comes back as attribute definitions in key order, hash pk then range sk,
        // and is compared by string form.
        assertEquals(List.of(new AttributeDefinition("pk", "S"), new AttributeDefinition("sk", "N")).toString(),
                cClient.defineKeySchema("Items").toString());
        // Defining the same name list twice yields the same id, and the id maps back to the list
        // in order.
        Long id = cClient.defineAttributeListId(List.of("j19a", "j19b"));
        assertEquals(id, cClient.defineAttributeListId(List.of("j19a", "j19b")));
        assertEquals(List.of("j19a", "j19b"), cClient.defineAttributeList(id));
        // The first reported endpoint is this server's port, with role LEADER.
        List<ServiceEndpoint> endpoints = cClient.endpoints();
        assertEquals(cServer.port(), endpoints.get(0).port());
        assertEquals(ServiceEndpoint.Role.LEADER, endpoints.get(0).role());
        assertEquals(1, cClient.services().size());
        assertTrue(cClient.methods(cClient.services().get(0)).contains(DaxMethodIds.getItem_263244906_1_Id));
    }

    @Test
    void poolingReapAndShutdown() throws Exception {
        try (DaxServer server = new DaxServer()) {
            // A minimum idle size of 0 lets reaping close the pooled connection, so the call after
            // it must open and authorize a new one.
            DaxClient client = DaxClient.builder(config("dax://127.0.0.1:" + server.port()).withMinIdleConnectionSize(0)).build();
            client.listTables();
            client.listTables();
            // The two calls reuse one pooled connection, giving a single entry in authCounts.
            assertEquals(1, server.authCounts().size());
            client.reapIdleConnections();
            client.listTables();
            // The reaped connection was replaced by a second, newly authorized one.
            assertEquals(2, server.authCounts().size());
            client.shutdown();
            // After shutdown, a call fails with AmazonClientException.
            assertThrows(AmazonClientException.class, () -> client.listTables());
        }
    }

    @Test
    void closedConnectionIsAnIoFailure() throws Exception {
        List<String> heard = new ArrayList<>();
        // Records each callback in order, so the test can check which outcome the client reported.
        ExceptionListener listener = new ExceptionListener() {
            public boolean isStandardRouteManagerType() {
                return false;
            }

            public void onSuccess() {
                heard.add("success");
            }

            public void onIoException(IOException e) {
                heard.add("io");
            }
        };
        try (DaxServer server = new DaxServer()) {
            // The listener receives the outcome of each call.
            DaxClient client = DaxClient.newTestInstance("127.0.0.1", server.port(), null, listener);
            client.listTables();
            // The first call succeeded; clearing after stopping the server leaves only the failing
            // call's callbacks.
            server.stop();
            heard.clear();
            AmazonClientException e = assertThrows(AmazonClientException.class, () -> client.listTables());
            assertInstanceOf(IOException.class, e.getCause());
            // Exactly one io callback and no success.
            assertEquals(List.of("io"), heard);
            client.shutdown();
        }
    }
}
