package com.amazon.dax.client.dynamodbv2;

import static com.amazon.dax.client.dynamodbv2.ServerJobsTest.CREDS;
import static com.amazon.dax.client.dynamodbv2.ServerJobsTest.item;
import static com.amazon.dax.client.dynamodbv2.ServerJobsTest.key;
import static com.amazon.dax.client.dynamodbv2.ServerJobsTest.n;
import static com.amazon.dax.client.dynamodbv2.ServerJobsTest.s;
import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.CborOutputStream;
import com.amazon.dax.client.generated.DaxClientStubs.DaxMethodIds;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.*;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.DaxServer;

/** The query, scan, batch, transact, legacy-parameter and retry jobs through DaxClient. */
class ManyItemJobsTest {
    /**
     * Shared by all tests. Each test writes its own ids or tables (Log, Tags 100 to 104, 300), so
     * tests do not depend on run order.
     */
    private static DaxServer cServer;
    private static DaxClient cClient;

    /** Songs: pk a with sk 1-5 and pk b with sk 1-2; rank = 10 - sk; genre rock for odd sk, pop for even. Tags: id 1, 2. */
    @BeforeAll
    static void start() throws Exception {
        cServer = new DaxServer();
        cClient = DaxClient.newTestInstance("127.0.0.1", cServer.port());
        Projection all = new Projection().withProjectionType("ALL");
        cClient.createTable(new CreateTableRequest().withTableName("Songs")
                .withKeySchema(List.of(key("pk", "HASH"), key("sk", "RANGE")))
                .withAttributeDefinitions(List.of(new AttributeDefinition("pk", "S"), new AttributeDefinition("sk", "N"),
                        new AttributeDefinition("rank", "N"), new AttributeDefinition("genre", "S")))
                .withLocalSecondaryIndexes(List.of(new LocalSecondaryIndex().withIndexName("byRank")
                        .withKeySchema(List.of(key("pk", "HASH"), key("rank", "RANGE"))).withProjection(all)))
                .withGlobalSecondaryIndexes(List.of(new GlobalSecondaryIndex().withIndexName("byGenre")
                        .withKeySchema(List.of(key("genre", "HASH"), key("sk", "RANGE"))).withProjection(all))));
        table("Tags", "N");
        // i 1 to 5 give pk a with sk 1 to 5; i 6 and 7 give pk b with sk 1 and 2.
        for (int i = 1; i <= 7; i++) {
            int sk = i > 5 ? i - 5 : i;
            cClient.putItem("Songs", item("pk", s(i > 5 ? "b" : "a"), "sk", n("" + sk), "rank", n("" + (10 - sk)),
                    "genre", s(sk % 2 == 1 ? "rock" : "pop")));
        }
        cClient.putItem("Tags", item("id", n("1"), "name", s("one")));
        cClient.putItem("Tags", item("id", n("2"), "name", s("two")));
    }

    @AfterAll
    static void stop() throws Exception {
        cClient.shutdown();
        cServer.close();
    }

    private static void table(String name, String type) {
        cClient.createTable(new CreateTableRequest().withTableName(name).withKeySchema(List.of(key("id", "HASH")))
                .withAttributeDefinitions(List.of(new AttributeDefinition("id", type))));
    }

    private static QueryRequest query(String keyCondition, Object... values) {
        return new QueryRequest().withTableName("Songs").withKeyConditionExpression(keyCondition)
                .withExpressionAttributeValues(item(values));
    }

    /** The Songs keys of items, as "a1 a2". */
    private static String names(List<Map<String, AttributeValue>> items) {
        return items.stream().map(i -> i.get("pk").getS() + i.get("sk").getN()).collect(Collectors.joining(" "));
    }

    /** Every page of a query, from the start key each page gives, split by "|". */
    private static String pages(QueryRequest request) {
        // Each page starts at the previous LastEvaluatedKey. The loop ends at the first page that
        // returns none.
        String pages = "";
        do {
            QueryResult page = cClient.query(request);
            pages += names(page.getItems()) + "|";
            request.setExclusiveStartKey(page.getLastEvaluatedKey());
        } while (request.getExclusiveStartKey() != null);
        return pages;
    }

    @Test
    void queryByKeyFilterIndexPagingAndCount() {
        QueryResult filtered = cClient.query(query("pk = :a AND sk BETWEEN :lo AND :hi", ":a", s("a"), ":lo", n("2"),
                ":hi", n("4"), ":pop", s("pop")).withFilterExpression("genre = :pop"));
        assertEquals("a2 a4", names(filtered.getItems()));
        // ScannedCount is the 3 items in the key range before the filter; Count is the 2 that
        // pass.
        assertEquals(List.of(3, 2), List.of(filtered.getScannedCount(), filtered.getCount()));
        assertEquals("a5 a4|a3 a2|a1|", pages(query("pk = :a", ":a", s("a")).withScanIndexForward(false).withLimit(2)));
        // rank = 10 - sk, so rank <= 6 selects sk 4 and 5. Ascending rank puts a5 (rank 5) before
        // a4 (rank 6).
        assertEquals("a5|a4|", pages(query("pk = :a AND rank <= :r", ":a", s("a"), ":r", n("6"))
                .withIndexName("byRank").withLimit(1)));
        // Pop items are the even sk. Ordered by range key sk, a2 and b2 (sk 2) come before a4.
        assertEquals("a2 b2|a4|", pages(query("genre = :pop", ":pop", s("pop")).withIndexName("byGenre").withLimit(2)));
        QueryResult count = cClient.query(query("pk = :b", ":b", s("b")).withSelect("COUNT"));
        assertEquals(2, count.getCount());
        // COUNT gives null items, not an empty list.
        assertNull(count.getItems());
    }

    @Test
    void scanWithFilterSegmentsAndPaging() {
        ScanResult pop = cClient.scan(new ScanRequest("Songs").withFilterExpression("genre = :pop")
                .withExpressionAttributeValues(item(":pop", s("pop"))));
        assertEquals("a2 a4 b2", names(pop.getItems()));
        // ScannedCount covers all 7 items, whatever the filter keeps.
        assertEquals(7, pop.getScannedCount());
        // Compared as a set because which segment gets which pk is not asserted.
        Set<String> segments = Set.of(names(cClient.scan(new ScanRequest("Songs").withSegment(0).withTotalSegments(2)).getItems()),
                names(cClient.scan(new ScanRequest("Songs").withSegment(1).withTotalSegments(2)).getItems()));
        assertEquals(Set.of("a1 a2 a3 a4 a5", "b1 b2"), segments);
        ScanRequest request = new ScanRequest("Songs").withLimit(3);
        String pages = "";
        do {
            ScanResult page = cClient.scan(request);
            pages += names(page.getItems()) + "|";
            request.setExclusiveStartKey(page.getLastEvaluatedKey());
        } while (request.getExclusiveStartKey() != null);
        // Limit 3 over 7 items gives pages of 3, 3 and 1.
        assertEquals("a1 a2 a3|a4 a5 b1|b2|", pages);
    }

    @Test
    void batchGetOverTwoTablesWithProjection() {
        BatchGetItemResult result = cClient.batchGetItem(Map.of(
                "Songs", new KeysAndAttributes().withKeys(List.of(item("pk", s("a"), "sk", n("1")), item("pk", s("b"), "sk", n("2"))))
                        .withProjectionExpression("sk, genre"),
                "Tags", new KeysAndAttributes().withKeys(List.of(item("id", n("2")), item("id", n("9"))))));
        assertEquals(Set.of(item("sk", n("1"), "genre", s("rock")), item("sk", n("2"), "genre", s("pop"))),
                Set.copyOf(result.getResponses().get("Songs")));
        assertEquals(List.of(item("id", n("2"), "name", s("two"))), result.getResponses().get("Tags"));
        assertTrue(result.getUnprocessedKeys().isEmpty());
    }

    @Test
    void batchWritePutsAndDeletesUpTo25() {
        table("Log", "S");
        cClient.putItem("Log", item("id", s("old1")));
        cClient.putItem("Log", item("id", s("old2"), "v", n("1")));
        List<WriteRequest> writes = new ArrayList<>();
        // 23 puts and 2 deletes make 25 writes in one call.
        for (int i = 0; i < 23; i++) {
            writes.add(new WriteRequest().withPutRequest(new PutRequest().withItem(item("id", s("new" + i), "v", n("" + i)))));
        }
        writes.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(item("id", s("old1")))));
        writes.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(item("id", s("old2")))));
        assertTrue(cClient.batchWriteItem(Map.of("Log", writes)).getUnprocessedItems().isEmpty());
        // a null entry is skipped: 11 writes take a shorter array head than 12 would
        List<WriteRequest> again = new ArrayList<>(writes.subList(0, 11));
        again.add(null);
        assertTrue(cClient.batchWriteItem(Map.of("Log", again)).getUnprocessedItems().isEmpty());
        // old1 and old2 are gone. The second batch rewrote the same 11 items, so 23 remain.
        assertEquals(23, cClient.scan(new ScanRequest("Log")).getCount());
        assertEquals(item("id", s("new7"), "v", n("7")), cClient.getItem("Log", item("id", s("new7"))).getItem());
        // Now 26 writes, one repeating a key; the whole call is refused.
        writes.add(writes.get(0));
        assertThrows(AmazonServiceException.class, () -> cClient.batchWriteItem(Map.of("Log", writes)));
    }

    @Test
    void transactGetItems() {
        List<ItemResponse> responses = cClient.transactGetItems(new TransactGetItemsRequest().withTransactItems(List.of(
                new TransactGetItem().withGet(new Get().withTableName("Songs").withKey(item("pk", s("a"), "sk", n("3")))),
                new TransactGetItem().withGet(new Get().withTableName("Tags").withKey(item("id", n("1")))
                        .withProjectionExpression("#n").withExpressionAttributeNames(Map.of("#n", "name"))),
                new TransactGetItem().withGet(new Get().withTableName("Songs").withKey(item("pk", s("z"), "sk", n("1")))))))
                .getResponses();
        assertEquals(item("pk", s("a"), "sk", n("3"), "rank", n("7"), "genre", s("rock")), responses.get(0).getItem());
        assertEquals(item("name", s("one")), responses.get(1).getItem());
        // A missing item gives a null item in its slot. Responses follow request order.
        assertNull(responses.get(2).getItem());
    }

    @Test
    void transactWriteAllOrNothingWithReasons() {
        // Each write in the transaction below touches a different prepared id.
        for (int id = 100; id <= 102; id++) {
            cClient.putItem("Tags", item("id", n("" + id), "n", n("1")));
        }
        cClient.transactWriteItems(new TransactWriteItemsRequest().withTransactItems(List.of(
                new TransactWriteItem().withPut(new Put().withTableName("Tags").withItem(item("id", n("103"), "n", n("5")))
                        .withConditionExpression("attribute_not_exists(id)")),
                new TransactWriteItem().withUpdate(new Update().withTableName("Tags").withKey(item("id", n("100")))
                        .withUpdateExpression("SET n = n + :one").withExpressionAttributeValues(item(":one", n("1")))),
                new TransactWriteItem().withDelete(new Delete().withTableName("Tags").withKey(item("id", n("101")))),
                new TransactWriteItem().withConditionCheck(new ConditionCheck().withTableName("Tags")
                        .withKey(item("id", n("102"))).withConditionExpression("attribute_exists(n)")))));
        assertEquals(n("2"), cClient.getItem("Tags", item("id", n("100"))).getItem().get("n"));
        assertNull(cClient.getItem("Tags", item("id", n("101"))).getItem());
        assertEquals(n("5"), cClient.getItem("Tags", item("id", n("103"))).getItem().get("n"));

        // The check fails because n is 1. Nothing is written, so 104 stays absent.
        TransactionCanceledException cancelled = assertThrows(TransactionCanceledException.class,
                () -> cClient.transactWriteItems(new TransactWriteItemsRequest().withTransactItems(List.of(
                        new TransactWriteItem().withPut(new Put().withTableName("Tags").withItem(item("id", n("104")))),
                        new TransactWriteItem().withConditionCheck(new ConditionCheck().withTableName("Tags")
                                .withKey(item("id", n("102"))).withConditionExpression("n = :nine")
                                .withExpressionAttributeValues(item(":nine", n("9")))
                                .withReturnValuesOnConditionCheckFailure("ALL_OLD"))))));
        List<CancellationReason> reasons = cancelled.getCancellationReasons();
        // Reasons line up with the items: None for the put, and ConditionalCheckFailed with the
        // old item because of ALL_OLD.
        assertEquals(List.of("None", "ConditionalCheckFailed"), List.of(reasons.get(0).getCode(), reasons.get(1).getCode()));
        assertNull(reasons.get(0).getItem());
        assertEquals(item("id", n("102"), "n", n("1")), reasons.get(1).getItem());
        assertNull(cClient.getItem("Tags", item("id", n("104"))).getItem());
    }

    @Test
    void legacyKeyConditionsAndExpected() {
        Condition eqA = new Condition().withComparisonOperator("EQ").withAttributeValueList(List.of(s("a")));
        Condition atLeast3 = new Condition().withComparisonOperator("GE").withAttributeValueList(List.of(n("3")));
        Condition pop = new Condition().withComparisonOperator("EQ").withAttributeValueList(List.of(s("pop")));
        // pk a with sk >= 3 gives a3, a4 and a5; the genre filter leaves only a4.
        assertEquals("a4", names(cClient.query(new QueryRequest().withTableName("Songs")
                .withKeyConditions(Map.of("pk", eqA, "sk", atLeast3)).withQueryFilter(Map.of("genre", pop))).getItems()));
        // Exists false on id: the first put succeeds, and the repeat fails because the item now
        // exists.
        PutItemRequest put = new PutItemRequest("Tags", item("id", n("300")))
                .withExpected(Map.of("id", new ExpectedAttributeValue().withExists(false)));
        cClient.putItem(put);
        assertThrows(ConditionalCheckFailedException.class, () -> cClient.putItem(put));
    }

    @Test
    void readRetriedAfterThrottlingAmbiguousWriteNotRetried() throws Exception {
        // Synchronized because each connection's answer thread adds to it.
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes any free loopback port. Closing the socket at the end ends the accept loop
        // through IOException.
        try (ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = peer.accept();
                        new Thread(() -> answer(socket, seen)).start();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // Daemon, so a blocked accept cannot keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
            DaxClient client = new DaxClient("127.0.0.1", peer.getLocalPort(), null, CREDS, 60000, 1, 2);
            assertEquals(item("v", s("x")), client.getItem(new GetItemRequest("Peer", item("pk", s("k")))
                    .withProjectionExpression("v")).getItem());
            // The throttled get was sent again once, so two calls are seen.
            assertEquals(2, Collections.frequency(seen, DaxMethodIds.getItem_263244906_1_Id));
            assertThrows(InternalServerErrorException.class, () -> client.putItem("Peer", item("pk", s("k"))));
            // The failed put is not sent again.
            assertEquals(1, Collections.frequency(seen, DaxMethodIds.putItem_N2106490455_1_Id));
            client.shutdown();
        }
    }

    /**
     * A peer that knows table Peer (hash key pk, S): getItem is throttled the first time and then
     * answered with {v: x} as a projection; putItem fails as a write that timed out on the server.
     */
    private static void answer(Socket socket, List<Integer> seen) {
        // Each request is an int, the method id, then a fixed count of arguments per method. The
        // counts must match what the client sends, or the stream falls out of step.
        try (Socket s = socket) {
            CborInputStream in = new CborInputStream(s.getInputStream());
            CborOutputStream out = new CborOutputStream(s.getOutputStream());
            // -1 means the client closed the stream.
            while (in.fieldType() != -1) {
                in.readInt();
                int method = in.readInt();
                boolean get = method == DaxMethodIds.getItem_263244906_1_Id;
                int args = method == DaxMethodIds.authorizeConnection_1489122155_1_Id ? 5
                        : method == DaxMethodIds.defineKeySchema_N742646399_1_Id ? 1 : get ? 3 : 4;
                for (int i = 0; i < args; i++) {
                    in.readObject();
                }
                seen.add(method);
                // Answers with the key schema of table Peer.
                if (method == DaxMethodIds.defineKeySchema_N742646399_1_Id) {
                    out.write(new byte[] {(byte) 0x80, (byte) 0xa1, 0x62, 'p', 'k', 0x61, 'S'});
                } else if (get && Collections.frequency(seen, method) == 2) {
                    out.write(new byte[] {(byte) 0x80, (byte) 0xa1, 0, (byte) 0xa1, 0, 0x61, 'x'});
                } else if (method != DaxMethodIds.authorizeConnection_1489122155_1_Id) {
                    int[] codes = get ? new int[] {4, 37, 44} : new int[] {1, 37, 38, 53};
                    out.writeArrayHeader(codes.length);
                    for (int c : codes) {
                        out.writeInt(c);
                    }
                    out.writeString(get ? "Rate exceeded" : "Timed out");
                    out.writeString(get ? "ThrottlingException" : "InternalServerError");
                    out.writeInt(get ? 400 : 500);
                    out.writeNull();
                }
                // Flushed every round so the client sees each reply before sending its next
                // request.
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }
}
