// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.bits.DaxCborOutputStream;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.Operation;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnValue;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnValueOnConditionCheckFailure;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.SelectValue;
import com.amazon.dax.client.dynamodbv2.AttributeValueDecoder;
import com.amazon.dax.client.dynamodbv2.AttributeValueEncoder;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxDataRequestParam;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxResponseParam;
import com.amazon.dax.client.generated.DaxClientStubs.DaxMethodIds;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One node of the stand-in server: it listens on 127.0.0.1 (plainly or with TLS), serves each
 * connection on its own thread, and answers requests from a {@link Store} that several nodes may
 * share. Every reply is computed from the request and the store.
 */
public class DaxServer implements Closeable {
    /**
     * Serves the caching protocol for tests: each connection's requests are read as a CBOR
     * sequence, dispatched by method id to handlers that work on a Store shared by nodes, and
     * answered with CBOR replies built like the client's own encoding. A connection gets replies
     * only after it has sent authorizeConnection; until then every request gets an unauthorized
     * error. Any RuntimeException thrown while answering replaces the partial reply with a
     * ServerError reply. The store's node list drives the endpoints reply, and its first node is
     * named leader.
     */
    private static final Log cLog = LogFactory.getLog(DaxServer.class);
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final int SERVICE_ID = 1;

    /** The argument count of each method. */
    private static final Map<Integer, Integer> cArgCounts = new TreeMap<>(Map.ofEntries(
            Map.entry(DaxMethodIds.authorizeConnection_1489122155_1_Id, 5),
            Map.entry(DaxMethodIds.batchGetItem_N697851100_1_Id, 2),
            Map.entry(DaxMethodIds.batchWriteItem_116217951_1_Id, 2),
            Map.entry(DaxMethodIds.createTable_N313431286_1_Id, 1),
            Map.entry(DaxMethodIds.defineAttributeList_670678385_1_Id, 1),
            Map.entry(DaxMethodIds.defineAttributeListId_N1230579644_1_Id, 1),
            Map.entry(DaxMethodIds.defineKeySchema_N742646399_1_Id, 1),
            Map.entry(DaxMethodIds.deleteItem_1013539361_1_Id, 3),
            Map.entry(DaxMethodIds.deleteTable_2120496185_1_Id, 1),
            Map.entry(DaxMethodIds.describeLimits_N475661135_1_Id, 0),
            Map.entry(DaxMethodIds.describeTable_N819330193_1_Id, 1),
            Map.entry(DaxMethodIds.endpoints_455855874_1_Id, 0),
            Map.entry(DaxMethodIds.getItem_263244906_1_Id, 3),
            Map.entry(DaxMethodIds.listTables_1874119219_1_Id, 2),
            Map.entry(DaxMethodIds.methods_785068263_1_Id, 1),
            Map.entry(DaxMethodIds.putItem_N2106490455_1_Id, 4),
            Map.entry(DaxMethodIds.query_N931250863_1_Id, 3),
            Map.entry(DaxMethodIds.scan_N1875390620_1_Id, 2),
            Map.entry(DaxMethodIds.services_N1016793520_1_Id, 0),
            Map.entry(DaxMethodIds.transactGetItems_1866287579_1_Id, 4),
            Map.entry(DaxMethodIds.transactWriteItems_N1160037738_1_Id, 9),
            Map.entry(DaxMethodIds.updateItem_1425579023_1_Id, 3),
            Map.entry(DaxMethodIds.updateTable_383747477_1_Id, 1)));

    private final Store mStore;
    private final ServerSocket mSocket;
    private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
    private final List<AtomicInteger> mAuths = new CopyOnWriteArrayList<>();

    /** A plain node with a store of its own, on a free port. */
    public DaxServer() throws IOException {
        this(new Store(), 0, null);
    }

    /**
     * A node on 127.0.0.1:port (0: a free port) serving store; with tls (see {@link #tlsContext})
     * it speaks TLS.
     */
    public DaxServer(final Store store, final int port, final SSLContext tls) throws IOException {
        mStore = store;
        final ServerSocketFactory factory = tls == null ? ServerSocketFactory.getDefault() : tls.getServerSocketFactory();
        mSocket = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // a node started on the port of a stopped one takes its place in the list
        store.mNodes.replaceAll(n -> n.port() == port() ? this : n);
        if (!store.mNodes.contains(this)) {
            store.mNodes.add(this);
        }
        start(this::accept, "stand-in server " + port());
    }

    /** A TLS context holding the stand-in's self-signed key (SAN ip:127.0.0.1), trusting it too. */
    public static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = DaxServer.class.getResourceAsStream("server.p12")) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_STORE_PASSWORD);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    public Store store() {
        return mStore;
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** How many times each connection so far was authorized, in the order the connections came. */
    public List<Integer> authCounts() {
        final List<Integer> counts = new ArrayList<>();
        mAuths.forEach(c -> counts.add(c.get()));
        return counts;
    }

    /** Leaves the endpoints list and stops. */
    @Override
    public void close() throws IOException {
        mStore.mNodes.remove(this);
        stop();
    }

    /** Stops listening and closes the open connections; endpoints still lists it, as a node that is down. */
    public void stop() throws IOException {
        mSocket.close();
        for (Socket s : mConnections) {
            s.close();
        }
    }

    private static void start(final Runnable task, final String name) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!mSocket.isClosed()) {
            try {
                final Socket socket = mSocket.accept();
                final AtomicInteger auths = new AtomicInteger();
                mConnections.add(socket);
                mAuths.add(auths);
                start(() -> serve(socket, auths), "stand-in connection " + socket.getPort());
            } catch (IOException e) {
                cLog.debug("accept failed", e);
            }
        }
    }

    /**
     * Reads requests one after another (a CBOR sequence with no framing) and answers each one
     * except authorizeConnection, which is only counted.
     */
    private void serve(final Socket socket, final AtomicInteger auths) {
        try (Socket s = socket) {
            final CborInputStream in = new CborInputStream(s.getInputStream());
            final OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (in.fieldType() != -1) {
                in.readInt(); // service id
                final int method = in.readInt();
                final Integer count = cArgCounts.get(method);
                if (count == null) {
                    // its arguments can't be skipped without their count
                    cLog.warn("Unknown method id " + method + "; closing the connection");
                    return;
                }
                final Object[] args = new Object[count];
                for (int i = 0; i < count; i++) {
                    args[i] = in.readObject();
                }
                // The credentials in the arguments are only counted, never checked, unlike DAX,
                // which verifies the signed credentials of authorizeConnection before it serves
                // the connection.
                if (method == DaxMethodIds.authorizeConnection_1489122155_1_Id) {
                    auths.incrementAndGet();
                    continue;
                }
                out.write(reply(method, args, auths.get() > 0));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // a request that can't be read leaves the stream out of step: the connection ends
            cLog.debug("connection closed", e);
        } finally {
            mConnections.remove(socket);
        }
    }

    private byte[] reply(final int method, final Object[] args, final boolean authorized) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DaxCborOutputStream out = new DaxCborOutputStream(bytes);
        try {
            if (!authorized) {
                throw ServerError.unauthorized();
            }
            out.writeArrayHeader(0);
            answer(method, args, out);
        } catch (RuntimeException e) {
            bytes = new ByteArrayOutputStream();
            out = new DaxCborOutputStream(bytes);
            (e instanceof ServerError ? (ServerError) e : ServerError.internal(e)).writeTo(out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private void answer(final int method, final Object[] a, final DaxCborOutputStream out) throws IOException {
        switch (method) {
            case DaxMethodIds.getItem_263244906_1_Id: {
                final Table table = mStore.table(utf8(a[0]));
                final Map<String, AttributeValue> item = table.get(key(table, a[1]));
                final Expression projection = Expression.of(kwargs(a[2]).get(DaxDataRequestParam.ProjectionExpression.ordinal()));
                // The ConsistentRead setting is never read here: every get sees the latest write,
                // unlike DAX, where an eventually consistent get may be answered from its item
                // cache.
                if (item == null) {
                    out.writeNull();
                    return;
                }
                out.writeMapHeader(1);
                out.writeInt(DaxResponseParam.Item.ordinal());
                if (projection == null) {
                    out.writeBytes(streamItem(table, item));
                    return;
                }
                writeProjection(out, projection, item);
                return;
            }
            case DaxMethodIds.putItem_N2106490455_1_Id: {
                final Table table = mStore.table(utf8(a[0]));
                final Map<String, AttributeValue> item = AttributeValueDecoder.decodeStreamItem(
                        new CborInputStream((byte[]) a[2]), mStore.mAttributeLists, key(table, a[1]));
                final Map<?, ?> kw = kwargs(a[3]);
                final ReturnValue rv = returnValue(kw, false);
                final Map<String, AttributeValue> old = table.put(item, condition(kw));
                writeAttributes(out, table, rv == ReturnValue.NONE ? null : old);
                return;
            }
            case DaxMethodIds.deleteItem_1013539361_1_Id: {
                final Table table = mStore.table(utf8(a[0]));
                final Map<?, ?> kw = kwargs(a[2]);
                final ReturnValue rv = returnValue(kw, false);
                final Map<String, AttributeValue> old = table.delete(key(table, a[1]), condition(kw));
                writeAttributes(out, table, rv == ReturnValue.NONE ? null : old);
                return;
            }
            case DaxMethodIds.updateItem_1425579023_1_Id: {
                final Table table = mStore.table(utf8(a[0]));
                final Map<?, ?> kw = kwargs(a[2]);
                final ReturnValue rv = returnValue(kw, true);
                final Object[] result = table.update(key(table, a[1]), condition(kw),
                        Expression.of(kw.get(DaxDataRequestParam.UpdateExpression.ordinal())));
                @SuppressWarnings("unchecked")
                Map<String, AttributeValue> attributes = (Map<String, AttributeValue>)
                        (rv == ReturnValue.ALL_OLD || rv == ReturnValue.UPDATED_OLD ? result[0] : result[1]);
                if (attributes != null && (rv == ReturnValue.UPDATED_OLD || rv == ReturnValue.UPDATED_NEW)) {
                    attributes = new HashMap<>(attributes);
                    attributes.keySet().retainAll((Set<?>) result[2]);
                }
                writeAttributes(out, table, rv == ReturnValue.NONE ? null : attributes);
                return;
            }
            case DaxMethodIds.createTable_N313431286_1_Id:
                out.write(Cbor.pack(mStore.create((Map<?, ?>) a[0]).describe(null)));
                return;
            case DaxMethodIds.describeTable_N819330193_1_Id:
                out.write(Cbor.pack(mStore.table(utf8(a[0])).describe(null)));
                return;
            case DaxMethodIds.updateTable_383747477_1_Id: {
                final Table table = mStore.table((String) ((Map<?, ?>) a[0]).get("TableName"));
                synchronized (table) {
                    table.update((Map<?, ?>) a[0]);
                }
                out.write(Cbor.pack(table.describe(null)));
                return;
            }
            case DaxMethodIds.deleteTable_2120496185_1_Id:
                out.write(Cbor.pack(mStore.delete(utf8(a[0])).describe("DELETING")));
                return;
            case DaxMethodIds.listTables_1874119219_1_Id: {
                final int limit = ((Number) a[1]).intValue() > 0 ? ((Number) a[1]).intValue() : 100;
                final List<String> names = mStore.tableNames((String) a[0], limit);
                out.writeCollection(names);
                if (names.size() == limit && mStore.hasTablesAfter(names.get(limit - 1))) {
                    out.writeString(names.get(limit - 1));
                } else {
                    out.writeNull();
                }
                return;
            }
            case DaxMethodIds.describeLimits_N475661135_1_Id:
                out.writeArrayHeader(Store.LIMITS.length);
                for (long limit : Store.LIMITS) {
                    out.writeLong(limit);
                }
                return;
            case DaxMethodIds.defineKeySchema_N742646399_1_Id: {
                final List<AttributeDefinition> keys = mStore.table(utf8(a[0])).mKeys;
                out.writeMapHeader(keys.size());
                for (AttributeDefinition k : keys) {
                    out.writeString(k.getAttributeName());
                    out.writeString(k.getAttributeType());
                }
                return;
            }
            case DaxMethodIds.defineAttributeListId_N1230579644_1_Id: {
                final List<String> names = new ArrayList<>();
                ((List<?>) a[0]).forEach(n -> names.add((String) n));
                out.writeLong(mStore.attributeListId(names));
                return;
            }
            case DaxMethodIds.defineAttributeList_670678385_1_Id:
                out.writeCollection(mStore.attributeList(((Number) a[0]).longValue()));
                return;
            case DaxMethodIds.endpoints_455855874_1_Id: {
                final List<DaxServer> nodes = mStore.mNodes;
                out.writeArrayHeader(nodes.size());
                for (DaxServer node : nodes) {
                    final InetAddress address = node.mSocket.getInetAddress();
                    out.writeMapHeader(5);
                    out.writeString("hostname");
                    out.writeString(address.getHostAddress());
                    out.writeString("address");
                    out.writeBytes(address.getAddress());
                    out.writeString("port");
                    out.writeInt(node.port());
                    out.writeString("role");
                    out.writeInt((node == nodes.get(0) ? ServiceEndpoint.Role.LEADER : ServiceEndpoint.Role.REPLICA).ordinal());
                    out.writeString("leaderSessionId");
                    out.writeLong(1);
                }
                return;
            }
            case DaxMethodIds.services_N1016793520_1_Id:
                out.writeCollection(List.of(SERVICE_ID));
                return;
            case DaxMethodIds.methods_785068263_1_Id:
                out.writeCollection(((Number) a[0]).intValue() == SERVICE_ID ? cArgCounts.keySet() : List.of());
                return;
            case DaxMethodIds.query_N931250863_1_Id:
                read(out, mStore.table(utf8(a[0])), Expression.of(a[1]), kwargs(a[2]));
                return;
            case DaxMethodIds.scan_N1875390620_1_Id:
                read(out, mStore.table(utf8(a[0])), null, kwargs(a[1]));
                return;
            case DaxMethodIds.batchGetItem_N697851100_1_Id:
                batchGet(out, (Map<?, ?>) a[0]);
                return;
            case DaxMethodIds.batchWriteItem_116217951_1_Id:
                for (Map.Entry<?, ?> e : ((Map<?, ?>) a[0]).entrySet()) {
                    final Table table = mStore.table((String) e.getKey());
                    final List<?> writes = (List<?>) e.getValue(); // key, then value or null for a delete
                    for (int i = 0; i < writes.size(); i += 2) {
                        if (writes.get(i + 1) == null) {
                            table.delete(key(table, writes.get(i)), null);
                        } else {
                            table.put(item(table, writes.get(i), writes.get(i + 1)), null);
                        }
                    }
                }
                // Every write in the batch is applied, so unprocessed items and consumed capacity
                // are always empty here, unlike DynamoDB, which can hand back unprocessed items
                // when it is throttled.
                out.writeMapHeader(0); // unprocessed items
                out.writeArrayHeader(0); // consumed capacity
                out.writeMapHeader(0); // item collection metrics
                return;
            case DaxMethodIds.transactGetItems_1866287579_1_Id:
                transactGet(out, (List<?>) a[0], (List<?>) a[1], (List<?>) a[2]);
                return;
            case DaxMethodIds.transactWriteItems_N1160037738_1_Id:
                transactWrite(a);
                out.writeNull();
                return;
            default:
                throw ServerError.validation("Unknown method " + method);
        }
    }

    /**
     * A query (with a key condition) or a scan: the items of the table or index in key order,
     * after the start key and in the segment asked for, up to Limit, then filtered.
     */
    private void read(final DaxCborOutputStream out, final Table table, final Expression keyCondition,
            final Map<?, ?> kw) throws IOException {
        final Object ix = kw.get(DaxDataRequestParam.IndexName.ordinal());
        final List<String> names = table.keyNames(ix == null ? null : utf8(ix));
        final Comparator<Map<String, AttributeValue>> order = Table.order(names);
        final Object forward = kw.get(DaxDataRequestParam.ScanIndexForward.ordinal());
        final int direction = forward == null || forward.equals(true) || forward.equals(1) ? 1 : -1;
        final byte[] start = (byte[]) kw.get(DaxDataRequestParam.ExclusiveStartKey.ordinal());
        final Map<String, AttributeValue> startKey = new HashMap<>();
        if (start != null && start.length > 0 && ix == null) {
            startKey.putAll(key(table, start));
        } else if (start != null && start.length > 0) {
            AttributeValueDecoder.decodeCompoundKey(new CborInputStream(Cbor.pack(start)), startKey);
        }
        final Number segment = (Number) kw.get(DaxDataRequestParam.Segment.ordinal());
        final Number total = (Number) kw.get(DaxDataRequestParam.TotalSegments.ordinal());
        final String hash = table.mKeys.get(0).getAttributeName();
        final List<Map<String, AttributeValue>> items = table.items(names);
        if (direction < 0) {
            Collections.reverse(items);
        }
        items.removeIf(item -> keyCondition != null && !keyCondition.test(item)
                || !startKey.isEmpty() && direction * order.compare(item, startKey) <= 0
                || total != null && Math.floorMod(Arrays.hashCode(encode(item.get(hash))), total.intValue()) != segment.intValue());
        final Number limit = (Number) kw.get(DaxDataRequestParam.Limit.ordinal());
        if (limit != null && limit.intValue() < 1) {
            throw ServerError.validation("Limit must be at least 1");
        }
        // A page ends only at Limit, unlike DynamoDB, which also ends a query or scan page once 1
        // MB of items has been read.
        final List<Map<String, AttributeValue>> scanned =
                limit == null || limit.intValue() >= items.size() ? items : items.subList(0, limit.intValue());
        final List<Map<String, AttributeValue>> found = new ArrayList<>(scanned);
        final Expression filter = Expression.of(kw.get(DaxDataRequestParam.FilterExpression.ordinal()));
        if (filter != null) {
            found.removeIf(item -> !filter.test(item));
        }
        final Expression projection = Expression.of(kw.get(DaxDataRequestParam.ProjectionExpression.ordinal()));
        final boolean count = Integer.valueOf(SelectValue.COUNT.mCode).equals(kw.get(DaxDataRequestParam.Select.ordinal()));
        out.writeMapHeader(count ? 3 : 4);
        if (!count) {
            out.writeInt(DaxResponseParam.Items.ordinal());
            out.writeArrayHeader(found.size());
            for (Map<String, AttributeValue> item : found) {
                if (projection != null) {
                    writeProjection(out, projection, item);
                } else {
                    out.writeArrayHeader(2);
                    out.writeBytes(keyBytes(table, item, null));
                    out.writeBytes(streamItem(table, item));
                }
            }
        }
        out.writeInt(DaxResponseParam.Count.ordinal());
        out.writeInt(found.size());
        out.writeInt(DaxResponseParam.ScannedCount.ordinal());
        out.writeInt(scanned.size());
        out.writeInt(DaxResponseParam.LastEvaluatedKey.ordinal());
        if (scanned.size() < items.size()) {
            out.writeBytes(keyBytes(table, scanned.get(scanned.size() - 1), ix == null ? null : names));
        } else {
            out.writeNull();
        }
    }

    /** Per table, the items found for its keys (flat key and value slots, or projections); nothing left unprocessed. */
    private void batchGet(final DaxCborOutputStream out, final Map<?, ?> request) throws IOException {
        out.writeArrayHeader(2);
        out.writeMapHeader(request.size());
        for (Map.Entry<?, ?> e : request.entrySet()) {
            final Table table = mStore.table((String) e.getKey());
            // The consistent-read slot of spec is never read, so every batch get sees the latest
            // writes.
            final List<?> spec = (List<?>) e.getValue(); // consistent read, projection, keys
            final Expression projection = Expression.of(spec.get(1));
            final List<Map<String, AttributeValue>> found = new ArrayList<>();
            for (Object k : (List<?>) spec.get(2)) {
                final Map<String, AttributeValue> item = table.get(key(table, k));
                if (item != null) {
                    found.add(item);
                }
            }
            out.writeString((String) e.getKey());
            out.writeArrayHeader(projection == null ? 2 * found.size() : found.size());
            for (Map<String, AttributeValue> item : found) {
                if (projection != null) {
                    writeProjection(out, projection, item);
                } else {
                    out.writeBytes(keyBytes(table, item, null));
                    out.writeBytes(streamItem(table, item));
                }
            }
        }
        // Always empty here, unlike DynamoDB, which can return unprocessed keys when a batch
        // exceeds its response size or is throttled.
        out.writeMapHeader(0); // unprocessed keys
        out.writeArrayHeader(0); // consumed capacity
    }

    /** The items of the keys, read together, in request order. */
    private void transactGet(final DaxCborOutputStream out, final List<?> names, final List<?> keys,
            final List<?> projections) throws IOException {
        final List<Table> tables = tables(names);
        final List<Map<String, AttributeValue>> items = new ArrayList<>();
        locked(tables, () -> {
            for (int i = 0; i < keys.size(); i++) {
                items.add(tables.get(i).get(key(tables.get(i), keys.get(i))));
            }
        });
        out.writeMapHeader(1);
        out.writeInt(DaxResponseParam.Responses.ordinal());
        out.writeArrayHeader(items.size());
        for (int i = 0; i < items.size(); i++) {
            final Expression projection = Expression.of(projections == null ? null : projections.get(i));
            if (items.get(i) == null) {
                out.writeNull();
            } else if (projection != null) {
                writeProjection(out, projection, items.get(i));
            } else {
                out.writeBytes(streamItem(tables.get(i), items.get(i)));
            }
        }
    }

    /**
     * Checks every item's condition first: when one fails nothing is written, and the
     * cancellation gives a reason per item. Otherwise applies all items, or none when one fails.
     */
    private void transactWrite(final Object[] a) throws IOException {
        final List<?> operations = (List<?>) a[0];
        final List<?> keys = (List<?>) a[2];
        final List<Table> tables = tables((List<?>) a[1]);
        locked(tables, () -> {
            final List<String> codes = new ArrayList<>();
            final List<String> messages = new ArrayList<>();
            final ByteArrayOutputStream items = new ByteArrayOutputStream();
            final DaxCborOutputStream reasons = new DaxCborOutputStream(items);
            for (int i = 0; i < keys.size(); i++) {
                final Map<String, AttributeValue> old = tables.get(i).get(key(tables.get(i), keys.get(i)));
                final Expression condition = Expression.of(at(a[6], i));
                final boolean holds = condition == null || condition.test(old == null ? Map.of() : old);
                codes.add(holds ? "None" : "ConditionalCheckFailed");
                messages.add(holds ? null : "The conditional request failed");
                if (!holds && old != null
                        && Integer.valueOf(ReturnValueOnConditionCheckFailure.ALL_OLD.mCode).equals(at(a[5], i))) {
                    reasons.writeBytes(streamItem(tables.get(i), old));
                } else {
                    reasons.writeNull();
                }
            }
            if (codes.contains("ConditionalCheckFailed")) {
                reasons.flush();
                throw ServerError.cancelled(codes, messages, items.toByteArray());
            }
            final Map<Table, TreeMap<byte[], Map<String, AttributeValue>>> saved = new HashMap<>();
            tables.forEach(t -> saved.put(t, new TreeMap<>(t.mItems)));
            try {
                for (int i = 0; i < keys.size(); i++) {
                    final Table table = tables.get(i);
                    switch (Operation.values()[((Number) operations.get(i)).intValue()]) {
                        case PUT:
                            table.put(item(table, keys.get(i), at(a[3], i)), null);
                            break;
                        case DELETE:
                            table.delete(key(table, keys.get(i)), null);
                            break;
                        case PARTIAL_UPDATE:
                            table.update(key(table, keys.get(i)), null, Expression.of(at(a[7], i)));
                            break;
                        default: // a condition check writes nothing
                    }
                }
            } catch (RuntimeException e) {
                saved.forEach((t, before) -> {
                    t.mItems.clear();
                    t.mItems.putAll(before);
                });
                throw e;
            }
        });
    }

    /** Work done while holding the locks of tables. */
    private interface Locked {
        void run() throws IOException;
    }

    /** Runs work holding the locks of the tables, taken in name order so that no two calls deadlock. */
    private static void locked(final List<Table> tables, final Locked work) throws IOException {
        final TreeSet<Table> byName = new TreeSet<>(Comparator.comparing((Table t) -> t.mName));
        byName.addAll(tables);
        lockAll(new ArrayList<>(byName), 0, work);
    }

    private static void lockAll(final List<Table> tables, final int i, final Locked work) throws IOException {
        if (i == tables.size()) {
            work.run();
            return;
        }
        synchronized (tables.get(i)) {
            lockAll(tables, i + 1, work);
        }
    }

    private List<Table> tables(final List<?> names) {
        final List<Table> tables = new ArrayList<>();
        names.forEach(n -> tables.add(mStore.table(utf8(n))));
        return tables;
    }

    /** Element i of an array argument that may be null. */
    private static Object at(final Object list, final int i) {
        return list == null ? null : ((List<?>) list).get(i);
    }

    /** The item a write request gives: its key bytes, and its value as a stream item. */
    private Map<String, AttributeValue> item(final Table table, final Object key, final Object value) throws IOException {
        return AttributeValueDecoder.decodeStreamItem(new CborInputStream((byte[]) value), mStore.mAttributeLists, key(table, key));
    }

    /** A projected item: a map from the position of each path that has a value to that value. */
    private static void writeProjection(final DaxCborOutputStream out, final Expression projection,
            final Map<String, AttributeValue> item) throws IOException {
        final List<AttributeValue> values = projection.project(item);
        out.writeMapHeader((int) values.stream().filter(v -> v != null).count());
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null) {
                out.writeInt(i);
                out.write(encode(values.get(i)));
            }
        }
    }

    /** An item's key as the client's encoder writes it: the table key, or a compound key of names. */
    private static byte[] keyBytes(final Table table, final Map<String, AttributeValue> item, final List<String> names)
            throws IOException {
        final SegmentPool pool = SegmentPool.withCapacity(1024);
        final Segment head = pool.alloc();
        if (names == null) {
            AttributeValueEncoder.encodeKey(pool, head, item, table.mKeys);
        } else {
            final Map<String, AttributeValue> key = new LinkedHashMap<>();
            names.forEach(n -> key.put(n, item.get(n)));
            AttributeValueEncoder.encodeCompoundKey(pool, head, key);
        }
        return pool.chainCopyAndRecycle(head, 0);
    }

    private static String utf8(final Object bytes) {
        return new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    private static Map<?, ?> kwargs(final Object kwargs) {
        return kwargs == null ? Map.of() : (Map<?, ?>) kwargs;
    }

    private static Expression condition(final Map<?, ?> kwargs) throws IOException {
        return Expression.of(kwargs.get(DaxDataRequestParam.ConditionExpression.ordinal()));
    }

    /** ReturnValues of a request; put and delete take only NONE and ALL_OLD. */
    private static ReturnValue returnValue(final Map<?, ?> kwargs, final boolean update) {
        final Object code = kwargs.get(DaxDataRequestParam.ReturnValues.ordinal());
        final ReturnValue rv = code == null ? ReturnValue.NONE : ReturnValue.values()[((Number) code).intValue()];
        if (!update && rv != ReturnValue.NONE && rv != ReturnValue.ALL_OLD) {
            throw ServerError.validation("Return values set to invalid value");
        }
        return rv;
    }

    /** The key attributes in a request's key bytes, read as the client's decoder reads them. */
    private static Map<String, AttributeValue> key(final Table table, final Object bytes) throws IOException {
        final Map<String, AttributeValue> key = new HashMap<>();
        AttributeValueDecoder.decodeKey(new CborInputStream(Cbor.pack(bytes)), table.mKeys, key);
        return key;
    }

    /** A put, delete or update reply: null, or the Attributes of an item when there are some. */
    private void writeAttributes(final DaxCborOutputStream out, final Table table,
            final Map<String, AttributeValue> item) throws IOException {
        if (item == null) {
            out.writeNull();
            return;
        }
        out.writeMapHeader(1);
        out.writeInt(DaxResponseParam.Attributes.ordinal());
        out.writeBytes(streamItem(table, item));
    }

    /**
     * An item's non-key attributes as a stream item: the id of their sorted names,
     * then their values in that order.
     */
    private byte[] streamItem(final Table table, final Map<String, AttributeValue> item) throws IOException {
        final TreeMap<String, AttributeValue> attributes = new TreeMap<>(item);
        for (AttributeDefinition k : table.mKeys) {
            attributes.remove(k.getAttributeName());
        }
        final SegmentPool pool = SegmentPool.withCapacity(1024);
        final Segment head = pool.alloc();
        Segment segment = pool.chainAppendCborInteger(head, mStore.attributeListId(new ArrayList<>(attributes.keySet())));
        for (AttributeValue v : attributes.values()) {
            segment = AttributeValueEncoder.encodeAttributeValue(pool, segment, v);
        }
        return pool.chainCopyAndRecycle(head, 0);
    }

    /** One attribute value in CBOR, as the client's encoder writes it. */
    static byte[] encode(final AttributeValue value) {
        final SegmentPool pool = SegmentPool.withCapacity(1024);
        final Segment head = pool.alloc();
        AttributeValueEncoder.encodeAttributeValue(pool, head, value);
        return pool.chainCopyAndRecycle(head, 0);
    }
}
