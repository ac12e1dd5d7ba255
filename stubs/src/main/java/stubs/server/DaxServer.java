// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.bits.DaxCborOutputStream;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnValue;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One node of the stand-in server: it listens on 127.0.0.1 (plainly or with TLS), serves each
 * connection on its own thread, and answers requests from a {@link Store} that several nodes may
 * share, as notes/protocol.md says. Every reply is computed from the request and the store.
 */
public class DaxServer implements Closeable {
    private static final Log cLog = LogFactory.getLog(DaxServer.class);
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final int SERVICE_ID = 1;

    /** The argument count of each method (protocol.md §2.1). */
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
                final List<AttributeValue> values = projection.project(item);
                out.writeMapHeader((int) values.stream().filter(v -> v != null).count());
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i) != null) {
                        out.writeInt(i);
                        out.write(encode(values.get(i)));
                    }
                }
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
            default:
                throw ServerError.validation("The stand-in server does not serve method " + method + " yet");
        }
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
     * An item's non-key attributes as a stream item (protocol.md §5.3): the id of their sorted names,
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
