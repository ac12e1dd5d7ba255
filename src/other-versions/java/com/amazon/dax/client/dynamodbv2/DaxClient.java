/*
 * Implements the DynamoDB client interface against a cache cluster: each call encodes its request
 * as CBOR into chained segments from a shared segment pool, sends it over a pooled connection
 * ("tube") through generated stubs, and decodes the CBOR reply into the SDK's result objects. Item
 * operations first look up the table's key schema in a refreshing cache, filled on a miss by
 * defineKeySchema, so key attributes can be encoded apart from the other attributes. Two more
 * caches map attribute-name lists to numeric ids and back, filled by defineAttributeListId and
 * defineAttributeList. Every operation follows the same order: validate, allocate segments,
 * encode, call the stub, decode, then in finally recycle the segments and hand the tube back to
 * the pool. Failures go through handleException, which turns them into AmazonClientException and
 * resets the tube for every kind of failure except a service error.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.Encoder;
import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.cbor.Utils;
import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnConsumedCapacity;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnItemCollectionMetrics;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnValue;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.SelectValue;
import com.amazon.dax.bits.expr.ExpressionType;
import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.SocketTubePool;
import com.amazon.dax.client.TubePool;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.generated.DaxClientStubs;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxDataRequestParam;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxResponseParam;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AbstractAmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.CreateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeLimitsRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeLimitsResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ItemCollectionMetrics;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.waiters.AmazonDynamoDBWaiters;
import com.amazonaws.util.CollectionUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends the SDK's abstract client, so any client method not overridden here keeps that base
 * class's default behavior.
 */
public class DaxClient extends AbstractAmazonDynamoDB implements AmazonDaxClient {

    /**
     * Name of the system property that sets the key-schema cache TTL; it is the class's canonical
     * name plus a suffix, giving
     * "com.amazon.dax.client.dynamodbv2.DaxClient.KEY_CACHE_TTL_MILLIS".
     */
    public static final String KEY_CACHE_TTL_MILLIS_PROPERTY = DaxClient.class.getCanonicalName() + ".KEY_CACHE_TTL_MILLIS";

    private static final String USER_AGENT_PREFIX = "DaxJavaClient-";
    private static final String CLIENT_VERSION_UNKNOWN = "unknown";

    /**
     * Computed once when the class loads; if the jar manifest gives no implementation version this
     * becomes "DaxJavaClient-unknown".
     */
    private static final String USER_AGENT = USER_AGENT_PREFIX + readClientVersion();

    /**
     * Generated stubs that hold the region, user agent and credentials and open one tube per
     * remote call; every request method goes through them.
     */
    private final DaxClientStubs mStubs;

    /**
     * Maps a table name to its key attribute definitions; a miss or an entry older than
     * KEY_CACHE_TTL_MILLIS is fetched through defineKeySchema, and createTable also stores an
     * entry directly.
     */
    private final RefreshingCache<String, List<AttributeDefinition>> mKeyCache;
    /**
     * Maps an attribute-list id from a reply back to its attribute names, so decoders can rebuild
     * items; misses call defineAttributeList.
     */
    private final SimpleCache<Long, List<String>> mAttrListCache;
    /**
     * Reverse of the id cache: maps an ordered list of attribute names to the id used when
     * encoding items; the list is the key, so the same names in a different order are a different
     * entry.
     */
    private final SimpleCache<List<String>, Long> mAttrListIdCache;

    /**
     * Source of the byte segments that all encoders chain together; each head segment taken with
     * alloc must be recycled in a finally block, or the pool loses it.
     */
    private final SegmentPool mSegPool;
    /**
     * Supplies and takes back the tubes used by the stubs; reset is used instead of a normal
     * return after non-service failures.
     */
    private final TubePool mTubePool;

    private final AWSCredentialsProvider mCreds;

    /**
     * Capacity passed to each of the three caches.
     */
    private static final int CACHE_SIZE = 1000;
    /**
     * Limit on the total number of write requests summed over all tables in one batchWriteItem
     * call.
     */
    private static final int MAX_WRITE_BATCH_SIZE = 25;

    /**
     * Cached values() array so a response parameter id read from the wire can be turned into the
     * enum by index; the enum's order must therefore match the server's numbering, and an id
     * outside the array throws an index exception that handleException wraps.
     */
    private static final DaxClientStubs.Constants.DaxResponseParam[] RESPONSE_PARAMS = DaxClientStubs.Constants.DaxResponseParam.values();

    /**
     * Limit returned by testAndSetLimitIfAbsent when no limit is given.
     */
    private static final int DEFAULT_ITEM_LIMIT = 100;

    /**
     * Key-cache TTL in milliseconds, one minute unless the system property above holds a parsable
     * long. Instance initializers run before the constructor body, so this value is already set
     * when the constructor builds mKeyCache.
     */
    public final long KEY_CACHE_TTL_MILLIS = Long.getLong(KEY_CACHE_TTL_MILLIS_PROPERTY, 60000L);

    /**
     * Region handed to the stubs when a constructor receives a null region.
     */
    private final String mDefaultRegion = "us-east-1";

    /**
     * Optional hook told about I/O failures by handleException; it is null unless a constructor
     * was given one.
     */
    protected ExceptionListener mExceptionListener;

    /**
     * Orders byte arrays by unsigned byte content. byte[] equality is identity, so the TreeSets
     * that look for duplicate encoded keys need this comparator to treat two arrays with the same
     * bytes as equal.
     */
    private enum UnsignedComparator implements Comparator<byte[]> {
        INSTANCE;

        @Override
        public int compare(byte[] o1, byte[] o2) {
            return Utils.compareUnsigned(o1, o2);
        }
    }

    // creates a new instance with fake credentials for use by tests
    public static DaxClient newTestInstance(final String hostname, final int port) throws Exception {
        // Delegates with a null region, which the main constructor replaces with the default
        // region.
        return newTestInstance(hostname, port, null);
    }

    public static DaxClient newTestInstance(final String hostname, final int port, final String region)
            throws Exception {
        // Delegates with no exception listener.
        return newTestInstance(hostname, port, region, null);
    }

    public static DaxClient newTestInstance(final String hostname, final int port, final String region,
            final ExceptionListener exceptionListener) throws Exception {
        // Fixed basic credentials with a no-op refresh, so building the client never consults the
        // default provider chain.
        AWSCredentialsProvider testCredentials = new AWSCredentialsProvider() {
            private final AWSCredentials mCreds = new BasicAWSCredentials("ACCESS_KEY", "SECRET_KEY");

            public AWSCredentials getCredentials() {
                return mCreds;
            }

            public void refresh() {
                // do nothing
            }
        };
        // Builds a socket pool for the given host and port carrying this client's user agent, then
        // uses the package-private constructor, the only public path that accepts an exception
        // listener.
        return new DaxClient(new SocketTubePool(hostname, port, DaxClient.getUserAgent()), region, testCredentials,
                exceptionListener);
    }

    /**
     * Creates a client connection to the given host name and port
     * using the default credentials provider chain.
     */
    public DaxClient(final String hostname, final int port) throws IOException {
        // The null argument selects the three-argument constructor that takes a credentials
        // provider, so both region and provider end up null and fall back to the default region
        // and the default provider chain.
        this(hostname, port, null/*region*/);
    }

    /**
     * Creates a client connection to the given host name and port
     * using the supplied AWS credentials provider.
     */
    public DaxClient(final String hostname, final int port, final AWSCredentialsProvider credsProvider)
            throws IOException {
        // Passes a null region, which later becomes the default region.
        this(hostname, port, null/*region*/, credsProvider);
    }

    /**
     * Creates a cache client connection to the given host name and port
     * using the AWS region and credentials provider. If region is null,
     * assumes the cluster is in us-east-1. If credentialsProvider is null,
     * default credentials provider chain is used.
     */
    public DaxClient(final String hostname, final int port, final String region,
            final AWSCredentialsProvider credsProvider) throws IOException {
        // Opens a socket tube pool to the host and port, tagged with this client's user agent,
        // with no exception listener.
        this(new SocketTubePool(hostname, port, DaxClient.getUserAgent()), region, credsProvider, null);
    }

    DaxClient(final TubePool pool, final AWSCredentialsProvider creds) {
        // Package-level constructor for callers that supply their own tube pool; region and
        // listener fall back to defaults.
        this(pool, null/*region*/, creds, null/*exceptionListener*/);
    }

    /**
     * @param pool A tube pool implementation that defines how connections will be made to the server
     * @param region The AWS region the cluster is in. If null, us-east-1 is used.
     * @param creds Credentials for signing the request. If null, the default credentials provider
     *                 chain is used.
     */
    DaxClient(final TubePool pool, final String region, final AWSCredentialsProvider creds,
            final ExceptionListener el) {
        // A null provider is replaced by the SDK's default provider chain before the stubs are
        // built, so mCreds is never null.
        mCreds = creds != null ? creds : new DefaultAWSCredentialsProviderChain();
        mTubePool = pool;
        // The stubs get the resolved region, which is either the argument or the default.
        mStubs = new DaxClientStubs(mTubePool, region != null ? region : mDefaultRegion, USER_AGENT, mCreds);
        mSegPool = SegmentPool.withCapacity(1024);
        // The fetcher makes one remote defineKeySchema call per miss or expired entry; it runs
        // only when the cache is used after construction.
        mKeyCache = new RefreshingCache<String, List<AttributeDefinition>>(CACHE_SIZE,
                new RefreshingCache.Fetcher<String, List<AttributeDefinition>>() {
                    @Override
                    public List<AttributeDefinition> fetch(String key) throws AmazonClientException {
                        return defineKeySchema(key);
                    }
                }, KEY_CACHE_TTL_MILLIS);
        // Anonymous subclass whose fetch turns an unknown attribute-list id into names with a
        // remote call.
        mAttrListCache = new SimpleCache<Long, List<String>>(CACHE_SIZE) {
            @Override
            protected List<String> fetch(Long key) throws AmazonClientException {
                return defineAttributeList(key);
            }
        };
        // Anonymous subclass whose fetch asks the server to assign an id for a list of attribute
        // names not seen before.
        mAttrListIdCache = new SimpleCache<List<String>, Long>(CACHE_SIZE) {
            @Override
            protected Long fetch(List<String> key) throws AmazonClientException {
                return defineAttributeListId(key);
            }
        };
        mExceptionListener = el;
    }

    /**
     * Static so tube pools built before a client exists can use the same user-agent string.
     */
    public static String getUserAgent() {
        return USER_AGENT;
    }

    /**
     * Endpoint should never be set by users.
     */
    @Override
    public void setEndpoint(final String endpoint) {
        // Always throws: the connection target is fixed by the tube pool given at construction.
        throw new UnsupportedOperationException("setEndpoint(String) is not supported for cache client");
    }

    /**
     * Set the region corresponding to the cluster the client connects to.
     */
    @Override
    public void setRegion(final Region region) {
        // A null Region is rejected here; otherwise its name is passed to the string overload.
        if (region == null) {
            throw new AmazonClientException("Region must not be null");
        }
        setRegion(region.getName());
    }

    @Override
    public void setRegion(String region) {
        // Both null and empty names are rejected before the stubs are touched, so the region in
        // use stays as it was.
        if(region == null || region.isEmpty()) {
            throw new AmazonClientException("Region must contain a valid name, found: " + region);
        }
        // Replaces the region the stubs were built with; it applies to requests made from now on.
        mStubs.setRegion(region);
    }

    void setAuthTTLMillis(final long authTTLMillis) {
        // Package-level hook that passes an authentication TTL straight to the stubs.
        mStubs.setAuthTTLMillis(authTTLMillis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreateTableResult createTable(CreateTableRequest request) throws AmazonClientException {
        // Stays null until the stub returns, so if encoding fails the catch and finally blocks get
        // a null tube.
        ClientTube tube = null;

        // Validation happens before any segment is taken, so a rejected request allocates nothing;
        // its exception is not passed through handleException.
        RequestValidator.validateCreateTableRequest(request);
        Segment headSegment = mSegPool.alloc();
        Segment segment = headSegment;
        try {
            // Opens an indefinite-length CBOR map, so fields can be appended without counting them
            // first; the stream break written after the throughput closes it.
            segment = mSegPool.chainAppendCborMapStreamPrefix(segment);
            segment = mSegPool.chainAppendCborString(segment, "TableName");
            segment = mSegPool.chainAppendCborString(segment, request.getTableName());
            segment = writeKeySchema(segment, request.getKeySchema());

            String hash;
            String range = "";
            AttributeDefinition[] keyNames;

            // Works out which key attributes are hash and range. One element means a hash-only
            // key; with two, the KeyType of the first decides the order. Example: [{sk, RANGE},
            // {pk, HASH}] gives hash "pk" and range "sk". For a hash-only table range stays the
            // empty string.
            if (request.getKeySchema().size() == 1) {
                keyNames = new AttributeDefinition[1];
                hash = request.getKeySchema().get(0).getAttributeName();
            } else {
                keyNames = new AttributeDefinition[2];
                if (request.getKeySchema().get(0).getKeyType().equals("HASH")) {
                    hash = request.getKeySchema().get(0).getAttributeName();
                    range = request.getKeySchema().get(1).getAttributeName();
                } else {
                    hash = request.getKeySchema().get(1).getAttributeName();
                    range = request.getKeySchema().get(0).getAttributeName();
                }
            }
            // Writes the attribute definitions inline rather than through
            // writeAttributeDefinitions, because the same loop also picks out the key definitions.
            segment = mSegPool.chainAppendCborString(segment, "AttributeDefinitions");
            List<AttributeDefinition> aDefs = request.getAttributeDefinitions();
            segment = mSegPool.chainAppendCborArrayPrefix(segment, aDefs.size());
            // Each definition is a two-entry map. A definition whose name matches the hash or
            // range key fills slot 0 or 1 of keyNames, so the cached key list is always hash
            // first, then range, whatever order the definitions came in.
            for (AttributeDefinition ad : aDefs) {
                segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
                segment = mSegPool.chainAppendCborString(segment, "AttributeName");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeName());
                segment = mSegPool.chainAppendCborString(segment, "AttributeType");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeType());
                if (ad.getAttributeName().equals(hash)) {
                    keyNames[0] = ad;
                } else if (ad.getAttributeName().equals(range)) {
                    keyNames[1] = ad;
                }
            }

            // Local indexes are optional and are written only when the list is non-empty; each is
            // checked just before it is encoded, so a bad index fails with part of the request
            // already encoded.
            List<LocalSecondaryIndex> lsis = request.getLocalSecondaryIndexes();
            if (lsis != null && !lsis.isEmpty()) {
                segment = mSegPool.chainAppendCborString(segment, "LocalSecondaryIndexes");
                segment = mSegPool.chainAppendCborArrayPrefix(segment, lsis.size());
                for (LocalSecondaryIndex lsi : lsis) {
                    RequestValidator.validateLocalSecondaryIndex(lsi);
                    // No throughput argument, so writeIndex writes a three-entry map.
                    segment = writeIndex(segment, lsi.getIndexName(), lsi.getKeySchema(), lsi.getProjection());
                }
            }

            List<GlobalSecondaryIndex> gsis = request.getGlobalSecondaryIndexes();
            if (gsis != null && !gsis.isEmpty()) {
                segment = mSegPool.chainAppendCborString(segment, "GlobalSecondaryIndexes");
                segment = mSegPool.chainAppendCborArrayPrefix(segment, gsis.size());
                // Global indexes carry their own throughput, so each can become a four-entry map.
                for (GlobalSecondaryIndex gsi : gsis) {
                    RequestValidator.validateGlobalSecondaryIndex(gsi);
                    segment = writeIndex(segment, gsi.getIndexName(), gsi.getKeySchema(), gsi.getProjection(),
                            gsi.getProvisionedThroughput());
                }
            }

            ProvisionedThroughput pt = request.getProvisionedThroughput();
            // Writes nothing when the request has no throughput.
            segment = writeProvisionedThroughput(pt, segment);
            segment = mSegPool.chainAppendCborStreamBreak(segment);
            // Flattens the whole segment chain from offset 0 into one byte array for the stub.
            tube = mStubs.createTable_N313431286_1(mSegPool.chainCopyAndTrim(headSegment, 0));

            CborInputStream input = tube.getInputStream();
            TableDescription description = DynamoDbObjectHelpers.readTableDescription(input);
            // After the server accepts the table, its key schema is cached at once, so item
            // operations on the new table do not need a defineKeySchema round trip.
            mKeyCache.put(request.getTableName(), Arrays.asList(keyNames));

            return new CreateTableResult().withTableDescription(description);

        } catch (Throwable e) {
            // Every failure, including Errors, goes through handleException, which either returns
            // an exception to throw here or rethrows an Error itself.
            throw handleException(e, tube);
        } finally {
            // The head chain is recycled on every path, since the stub call received a copy of its
            // bytes.
            mSegPool.chainRecycle(headSegment);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Appends the "KeySchema" field and an array of two-entry maps with AttributeName and KeyType.
     * Like all the chain writers it returns the new tail, which callers must use, because
     * appending can move on to a fresh segment.
     */
    Segment writeKeySchema(Segment segment, List<KeySchemaElement> kses) throws IOException {
        RequestValidator.validateNotNull(kses, "keySchemaElements");
        segment = mSegPool.chainAppendCborString(segment, "KeySchema");
        segment = mSegPool.chainAppendCborArrayPrefix(segment, kses.size());
        for (KeySchemaElement kse : kses) {
            RequestValidator.validateNotNull(kse, "keySchemaElement");
            segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
            segment = mSegPool.chainAppendCborString(segment, "AttributeName");
            segment = mSegPool.chainAppendCborString(segment, kse.getAttributeName());
            segment = mSegPool.chainAppendCborString(segment, "KeyType");
            segment = mSegPool.chainAppendCborString(segment, kse.getKeyType());
        }
        return segment;
    }

    Segment writeIndex(Segment segment, String indexName, List<KeySchemaElement> kses, Projection proj)
            throws IOException {
        // Three-field form used for local indexes, which have no throughput of their own.
        return writeIndex(segment, indexName, kses, proj, null);
    }

    Segment writeIndex(Segment segment, String indexName, List<KeySchemaElement> kses, Projection proj,
            ProvisionedThroughput pt) throws IOException {
        // The map size must equal the number of fields written below: IndexName, KeySchema and
        // Projection, plus ProvisionedThroughput only when pt is non-null. Example: a local index
        // gives 3, a global index with throughput gives 4.
        segment = mSegPool.chainAppendCborMapPrefix(segment, pt == null ? 3 : 4);
        segment = mSegPool.chainAppendCborString(segment, "IndexName");
        segment = mSegPool.chainAppendCborString(segment, indexName);
        segment = writeKeySchema(segment, kses);
        segment = mSegPool.chainAppendCborString(segment, "Projection");
        segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
        segment = mSegPool.chainAppendCborString(segment, "NonKeyAttributes");
        // Missing non-key attributes are sent as an explicit CBOR null rather than left out, so
        // the Projection map still has the two entries its prefix declares.
        if (proj.getNonKeyAttributes() == null) {
            // CBOR null
            segment = mSegPool.chainAppend(segment, (byte) 0xF6);
        } else {
            segment = mSegPool.chainAppendCborArrayPrefix(segment, proj.getNonKeyAttributes().size());
            for (String s : proj.getNonKeyAttributes()) {
                segment = mSegPool.chainAppendCborString(segment, s);
            }
        }
        segment = mSegPool.chainAppendCborString(segment, "ProjectionType");
        segment = mSegPool.chainAppendCborString(segment, proj.getProjectionType());
        if (pt != null) {
            segment = writeProvisionedThroughput(pt, segment);
        }
        return segment;
    }

    /**
     * Writes the field name and a map of read and write capacity units, or nothing when pt is
     * null; writeIndex counts its map entries on the same condition.
     */
    private Segment writeProvisionedThroughput(ProvisionedThroughput pt, Segment segment) {
        if (pt != null) {
            segment = mSegPool.chainAppendCborString(segment, "ProvisionedThroughput");
            segment = mSegPool.chainAppendCborMapPrefix(segment, 2); // 2 fields
            segment = mSegPool.chainAppendCborString(segment, "ReadCapacityUnits");
            segment = mSegPool.chainAppendCborInteger(segment, pt.getReadCapacityUnits());
            segment = mSegPool.chainAppendCborString(segment, "WriteCapacityUnits");
            segment = mSegPool.chainAppendCborInteger(segment, pt.getWriteCapacityUnits());
        }
        return segment;
    }

    /**
     * Writes the field only when definitions are present, so updateTable can leave it out; each
     * definition becomes a two-entry map.
     */
    private Segment writeAttributeDefinitions(List<AttributeDefinition> aDefs, Segment segment) {
        if(aDefs != null) {
            segment = mSegPool.chainAppendCborString(segment, "AttributeDefinitions");
            segment = mSegPool.chainAppendCborArrayPrefix(segment, aDefs.size());
            for (AttributeDefinition ad : aDefs) {
                segment = mSegPool.chainAppendCborMapPrefix(segment, 2); // 2 fields
                segment = mSegPool.chainAppendCborString(segment, "AttributeName");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeName());
                segment = mSegPool.chainAppendCborString(segment, "AttributeType");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeType());
            }
        }
        return segment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreateTableResult createTable(List<AttributeDefinition> attributeDefinitions, String table,
            List<KeySchemaElement> keySchema, ProvisionedThroughput pv) throws AmazonClientException {
        // Convenience overload that builds a CreateTableRequest and delegates, so the full
        // validation and encoding apply.
        return createTable(new CreateTableRequest(attributeDefinitions, table, keySchema, pv));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateTableResult updateTable(UpdateTableRequest request) throws AmazonClientException {
        Segment head = mSegPool.alloc();
        Segment seg = head;
        ClientTube tube = null;
        try {
            // Validation runs inside the try, so anything it throws is translated by
            // handleException.
            RequestValidator.validateTableName(request.getTableName());
            RequestValidator.validate(request.getProvisionedThroughput());
            // Indefinite-length map again; each optional field below is written only if present,
            // and the stream break closes the map.
            seg = mSegPool.chainAppendCborMapStreamPrefix(seg);
            seg = mSegPool.chainAppendCborString(seg, "TableName");
            seg = mSegPool.chainAppendCborString(seg, request.getTableName());
            List<AttributeDefinition> aDefs = request.getAttributeDefinitions();
            seg = writeAttributeDefinitions(aDefs, seg);
            List<GlobalSecondaryIndexUpdate> updates = request.getGlobalSecondaryIndexUpdates();
            // The array prefix uses the list size, and writeGSIUpdates then writes one element per
            // update.
            if (updates != null) {
                seg = mSegPool.chainAppendCborString(seg, "GlobalSecondaryIndexUpdates");
                seg = mSegPool.chainAppendCborArrayPrefix(seg, updates.size());
                seg = writeGSIUpdates(updates, seg);
            }
            ProvisionedThroughput pt = request.getProvisionedThroughput();
            seg = writeProvisionedThroughput(pt, seg);
            StreamSpecification spec = request.getStreamSpecification();
            if(spec != null) {
                // Stream specification is a two-entry map with a boolean enabled flag and the view
                // type string.
                seg = mSegPool.chainAppendCborString(seg, "StreamSpecification");
                seg = mSegPool.chainAppendCborMapPrefix(seg, 2);
                seg = mSegPool.chainAppendCborString(seg, "StreamEnabled");
                // CBOR true / false
                seg = mSegPool.chainAppend(seg, spec.getStreamEnabled() ? (byte) 0xF5 : (byte) 0xF4);
                seg = mSegPool.chainAppendCborString(seg, "StreamViewType");
                seg = mSegPool.chainAppendCborString(seg, spec.getStreamViewType());
            }
            seg = mSegPool.chainAppendCborStreamBreak(seg);
            // The head chain is handed to chainCopyAndRecycle here instead of being released in
            // the finally block.
            tube = mStubs.updateTable_383747477_1(mSegPool.chainCopyAndRecycle(head, 0));

            CborInputStream input = tube.getInputStream();
            // Reads the updated table description from the reply.
            TableDescription description = DynamoDbObjectHelpers.readTableDescription(input);

            return new UpdateTableResult().withTableDescription(description);
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Encodes each index update as a CBOR array whose first element is the numeric GSIUpdate code:
     * create is [code, index map with throughput], delete is [code, index name], and update is
     * [code, index name, {ReadCapacityUnits, WriteCapacityUnits}].
     */
    private Segment writeGSIUpdates(List<GlobalSecondaryIndexUpdate> updates, Segment seg) throws IOException {
        for (GlobalSecondaryIndexUpdate update : updates) {
            if (update.getCreate() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 2);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.CREATE.mCode);
                CreateGlobalSecondaryIndexAction action = update.getCreate();
                seg = writeIndex(seg, action.getIndexName(), action.getKeySchema(), action.getProjection(),
                        action.getProvisionedThroughput());
            } else if (update.getDelete() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 2);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.DELETE.mCode);
                seg = mSegPool.chainAppendCborString(seg, update.getDelete().getIndexName());
            } else if (update.getUpdate() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 3);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.UPDATE.mCode);
                UpdateGlobalSecondaryIndexAction action = update.getUpdate();
                seg = mSegPool.chainAppendCborString(seg, action.getIndexName());
                seg = mSegPool.chainAppendCborMapPrefix(seg, 2);
                seg = mSegPool.chainAppendCborString(seg, "ReadCapacityUnits");
                seg = mSegPool.chainAppendCborInteger(seg, action.getProvisionedThroughput().getReadCapacityUnits());
                seg = mSegPool.chainAppendCborString(seg, "WriteCapacityUnits");
                seg = mSegPool.chainAppendCborInteger(seg, action.getProvisionedThroughput().getWriteCapacityUnits());
            }
        }
        return seg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateTableResult updateTable(String table, ProvisionedThroughput pv) throws AmazonClientException {
        // Throughput-only overload that delegates to the request form.
        return updateTable(new UpdateTableRequest(table, pv));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteTableResult deleteTable(DeleteTableRequest request) throws AmazonClientException {
        // The name is read before validation, but it is used only after validateTableName has
        // passed.
        String tableName = request.getTableName();
        ClientTube tube = null;
        try {
            RequestValidator.validateTableName(request.getTableName());
            // The table name goes to the stub as raw UTF-8 bytes, not as a CBOR string.
            tube = mStubs.deleteTable_2120496185_1(Encoder.encodeUtf8(tableName));

            CborInputStream input = tube.getInputStream();
            TableDescription table = DynamoDbObjectHelpers.readTableDescription(input);

            return new DeleteTableResult().withTableDescription(table);
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteTableResult deleteTable(String table) throws AmazonClientException {
        return deleteTable(new DeleteTableRequest(table));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DescribeLimitsResult describeLimits(DescribeLimitsRequest describeLimitsRequest) throws AmazonClientException {
        ClientTube tube = null;
        try {
            // Takes no request data; the stub call alone opens a tube.
            tube = mStubs.describeLimits_N475661135_1();
            CborInputStream in = tube.getInputStream();
            // The reply must be a four-element array read in the order account read, account
            // write, table read and table write capacity. Any other length raises
            // UnsupportedEncodingException, an IOException, so handleException resets the tube and
            // notifies the listener.
            int len = in.readArrayLength();
            if (len != 4) {
                throw new UnsupportedEncodingException("Expected 4 fields from server. Received only " + len);
            }
            DescribeLimitsResult result = new DescribeLimitsResult();
            result.withAccountMaxReadCapacityUnits(in.readLong());
            result.withAccountMaxWriteCapacityUnits(in.readLong());
            result.withTableMaxReadCapacityUnits(in.readLong());
            result.withTableMaxWriteCapacityUnits(in.readLong());
            return result;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DescribeTableResult describeTable(DescribeTableRequest request) throws AmazonClientException {
        String tableName = request.getTableName();
        ClientTube tube = null;
        try {
            RequestValidator.validateTableName(request.getTableName());
            // Same pattern as deleteTable: the raw UTF-8 name is sent and one table description is
            // read back.
            tube = mStubs.describeTable_N819330193_1(Encoder.encodeUtf8(tableName));

            CborInputStream input = tube.getInputStream();
            TableDescription table = DynamoDbObjectHelpers.readTableDescription(input);

            return new DescribeTableResult().withTable(table);
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DescribeTableResult describeTable(String table) throws AmazonClientException {
        return describeTable(new DescribeTableRequest(table));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetItemResult getItem(GetItemRequest request) throws AmazonClientException {
        // Both checks run before any segment is taken and outside the try, so their exceptions
        // reach the caller untranslated.
        RequestValidator.validateTableName(request.getTableName());
        RequestValidator.validateExpression(null, null, request.getProjectionExpression(),null, null, null, null, null,
                request.getAttributesToGet(), null, null, null, request.getExpressionAttributeNames(), null);
        Segment keyHead = mSegPool.alloc();

        String tableName = request.getTableName();

        // May make a remote defineKeySchema call when the table is not cached or its entry has
        // expired.
        List<AttributeDefinition> keys = mKeyCache.get(tableName);
        ClientTube tube = null;
        try {
            // Checks that the request key matches the table's key attributes and encodes it into
            // keyHead.
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHead, request.getKey(), keys);
            Map<Integer, DocumentPath> projectionOrdinals = null;
            byte[] kwargs = null;
            // True when any of the four optional settings is present; otherwise no kwargs are
            // built and the stub gets null.
            boolean hasKwargs = !(request.getAttributesToGet() == null && request.getConsistentRead() == null &&
                    request.getProjectionExpression() == null && request.getReturnConsumedCapacity() == null);
            if (hasKwargs) {
                // The AtomicReference acts as an out-parameter, letting encodeGetItemKwargs return
                // the projection ordinals map alongside the encoded bytes.
                AtomicReference<Map<Integer, DocumentPath>> projectionOrdinalsRef = new AtomicReference<Map<Integer, DocumentPath>>();
                kwargs = encodeGetItemKwargs(request, projectionOrdinalsRef);
                projectionOrdinals = projectionOrdinalsRef.get();
            }
            // If no optional params are passed in, pass it as null to the server.
            tube = mStubs.getItem_263244906_1(Encoder.encodeUtf8(tableName), mSegPool.chainCopyAndTrim(keyHead, 0), kwargs);

            DaxCborInputStream input = tube.getInputStream();
            // The request key and projection ordinals are passed so the decoder can add the key
            // back or map projected positions to attribute paths.
            GetItemResult result = decodeGetItemResult(input, request.getKey(), projectionOrdinals);
            // When capacity was requested but the server sent none, a zero-capacity entry for the
            // table is added, so callers asking for capacity always get an object.
            if (DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) !=
                    DynamoNumerals.ReturnConsumedCapacity.NONE && null == result.getConsumedCapacity()) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(tableName));
            }
            return result;

        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mSegPool.chainRecycle(keyHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Builds the optional-parameter map for getItem as an indefinite CBOR map whose keys are
     * DaxDataRequestParam ordinals, so the enum's order is part of the wire format. It also fills
     * projectionOrdinals when a projection is present.
     */
    private byte[] encodeGetItemKwargs(final GetItemRequest request,
            final AtomicReference<Map<Integer, DocumentPath>> projectionOrdinals) {
        Segment kwargsHead = mSegPool.alloc();
        try {
            DynamoDBExpressionInfo exp = null;
            // AttributesToGet-style requests are first converted to the expression form, so only
            // one projection encoding path is needed.
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }
            String projectionExpression = exp.getProjectionExpression();
            Map<String, String> expressionAttributeNames = exp.getExpressionAttributeNames();
            Segment kwargsTail = kwargsHead;
            kwargsTail = mSegPool.chainAppendCborMapStreamPrefix(kwargsTail);
            if (projectionExpression != null) {
                // Puts in a fresh map only if the reference is still empty; prepareProjection then
                // fills that map.
                projectionOrdinals.compareAndSet(null, new HashMap<Integer, DocumentPath>());
                byte[] projection = AttributeValueEncoder.encodeProjection(projectionExpression,
                        expressionAttributeNames);
                AttributeValueEncoder.prepareProjection(projectionExpression, expressionAttributeNames,
                        projectionOrdinals.get());
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail,
                        DaxClientStubs.Constants.DaxDataRequestParam.ProjectionExpression.ordinal());
                kwargsTail = mSegPool.chainAppendCborBytes(kwargsTail, projection);

                // Attribute-name substitutions are sent only with a projection, as a definite map
                // of placeholder-to-name strings.
                if (expressionAttributeNames != null) {
                    kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail,
                        DaxClientStubs.Constants.DaxDataRequestParam.ExpressionAttributeNames.ordinal());
                    kwargsTail = mSegPool.chainAppendCborMapPrefix(kwargsTail, expressionAttributeNames.size());
                    for (Map.Entry<String, String> name : expressionAttributeNames.entrySet()) {
                        kwargsTail = mSegPool.chainAppendCborString(kwargsTail, name.getKey());
                        kwargsTail = mSegPool.chainAppendCborString(kwargsTail, name.getValue());
                    }
                }
            }
            // ConsistentRead is written only when true; false and null are both left out.
            if (request.getConsistentRead() != null && request.getConsistentRead()) {
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail,
                        DaxClientStubs.Constants.DaxDataRequestParam.ConsistentRead.ordinal());
                // CBOR true
                kwargsTail = mSegPool.chainAppend(kwargsTail, (byte) 0xF5);
            }
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            if (returnConsumedCapacity != ReturnConsumedCapacity.NONE) {
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail,
                        DaxClientStubs.Constants.DaxDataRequestParam.ReturnConsumedCapacity.ordinal());
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail, returnConsumedCapacity.mCode);
            }
            // Closes the stream map opened above; the returned tail is not needed because nothing
            // more is appended.
            mSegPool.chainAppendCborStreamBreak(kwargsTail);
            return mSegPool.chainCopyAndTrim(kwargsHead, 0);
        } finally {
            // Recycles the kwargs chain even when encoding throws; the caller gets a trimmed copy.
            mSegPool.chainRecycle(kwargsHead);
        }
    }

    private GetItemResult decodeGetItemResult(DaxCborInputStream input, Map<String, AttributeValue> key,
            Map<Integer, DocumentPath> projectionOrdinals) throws IOException {
        GetItemResult result = new GetItemResult();
        // A CBOR null reply means no item was found, giving a result with no item and no capacity.
        if (input.tryReadNull()) {
            return result;
        }

        // Counts down the response map's entries as reported by streamMapLength and
        // itemsRemaining, decoding one key-value pair per pass.
        for (int i = input.streamMapLength(); input.itemsRemaining(i); i--) {

            // Each key is an integer response-parameter id, turned into the enum through the
            // cached values array.
            int paramId = input.readInt();
            DaxClientStubs.Constants.DaxResponseParam param = RESPONSE_PARAMS[paramId];
            decodeGetItemResultEntry(param, input, result, key, projectionOrdinals);
        }
        return result;
    }

    private void decodeGetItemResultEntry(DaxClientStubs.Constants.DaxResponseParam param, DaxCborInputStream input,
            GetItemResult result, Map<String, AttributeValue> key,
            Map<Integer, DocumentPath> projectionOrdinals) throws IOException {
        switch (param) {
        case Item:
            Map<String, AttributeValue> item;
            // Attribute-list ids in the reply are resolved to names through mAttrListCache; with
            // projection ordinals the decoder maps values by projected position.
            item = AttributeValueDecoder.decodeValue(input, mAttrListCache, projectionOrdinals);
            if (item != null) {
                // Merge key if there's no projection expression
                if (projectionOrdinals == null) {
                    item.putAll(key);
                }
                result.setItem(item);
            }
            break;
        case ConsumedCapacity:
            result.setConsumedCapacity(DaxResponseDecoder.decodeConsumedCapacity(input));
            break;
        default:
            // Any other parameter is treated as a protocol error; UnsupportedEncodingException is
            // an IOException, so the tube is reset and the listener told.
            throw new UnsupportedEncodingException("Unknown value type: " + param.name());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetItemResult getItem(String table, Map<String, AttributeValue> key) throws AmazonClientException {
        // Convenience overloads build a GetItemRequest and delegate.
        return getItem(new GetItemRequest(table, key));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GetItemResult getItem(String table, Map<String, AttributeValue> key, Boolean consistentRead)
            throws AmazonClientException {
        return getItem(new GetItemRequest(table, key, consistentRead));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchGetItemResult batchGetItem(BatchGetItemRequest request) throws AmazonClientException {

        // Request-wide validation runs before any segment is taken.
        RequestValidator.validate(request);
        Segment requestTail;
        Segment requestHead = requestTail = mSegPool.alloc();
        Segment keyHead = mSegPool.alloc();

        // Projection ordinals per table, kept only for tables that had a projection, so the
        // decoder can map projected values back to paths.
        HashMap<String, Map<Integer, DocumentPath>> tableProjOrdinals = new HashMap<String, Map<Integer, DocumentPath>>();
        Map<String, List<AttributeDefinition>> keysPerTable = new HashMap<String, List<AttributeDefinition>>();
        ClientTube tube = null;

        // Reused for each table and cleared before each one, so duplicate keys are rejected only
        // within a single table; the same key may appear under two tables.
        TreeSet<byte[]> keySet = new TreeSet<byte[]>(UnsignedComparator.INSTANCE);
        Map<String, KeysAndAttributes> requestByTable = request.getRequestItems();

        try {
            // A definite map with one entry per table; each value is a three-element array of
            // consistent-read flag, projection bytes or null, and encoded keys.
            requestTail = mSegPool.chainAppendCborMapPrefix(requestTail, requestByTable.size());
            for (Map.Entry<String, KeysAndAttributes> tableAndRequest : requestByTable.entrySet()) {
                String tableName = tableAndRequest.getKey();
                KeysAndAttributes kaas = tableAndRequest.getValue();
                requestTail = mSegPool.chainAppendCborString(requestTail, tableName);
                requestTail = mSegPool.chainAppendCborArrayPrefix(requestTail, 3);
                // CBOR true / false
                if (kaas.getConsistentRead() != null && kaas.getConsistentRead()) {
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF5);
                } else {
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF4);
                }

                DynamoDBExpressionInfo exp = null;
                // AttributesToGet-style settings are converted to the expression form, as in
                // getItem.
                if (DynamoDBV1Converter.isV1Request(kaas)) {
                    exp = DynamoDBV1Converter.convertV1RequestToV2(kaas);
                } else {
                    exp = new DynamoDBExpressionInfo(kaas);
                }
                String projectionExpression = exp.getProjectionExpression();
                Map<String, String> expressionAttributeNames = exp.getExpressionAttributeNames();
                // A null result means the table has no projection, which is sent as CBOR null.
                byte[] proj = AttributeValueEncoder.encodeProjection(projectionExpression, expressionAttributeNames);
                if (proj != null) {
                    Map<Integer, DocumentPath> projOrdinals = AttributeValueEncoder.prepareProjection(exp);
                    requestTail = mSegPool.chainAppendCborBytes(requestTail, proj);
                    tableProjOrdinals.put(tableName, projOrdinals);
                } else {
                    // CBOR null
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF6);
                }

                // A null key list is encoded as an empty array rather than rejected here.
                List<Map<String, AttributeValue>> keys =
                        kaas.getKeys() == null ? Collections.<Map<String, AttributeValue>>emptyList() : kaas.getKeys();
                requestTail = mSegPool.chainAppendCborArrayPrefix(requestTail, keys.size());
                // The schema is kept per table so the batch decoder can rebuild keys for each
                // table's items and unprocessed keys.
                List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
                keysPerTable.put(tableName, tableKeys);

                keySet.clear();
                for (Map<String, AttributeValue> key : keys) {
                    // The key is validated against the schema and encoded into keyHead, then
                    // copied out; the copy is both checked for duplicates and appended as a byte
                    // string.
                    AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHead, key, tableKeys);
                    byte[] encodedKey = mSegPool.chainCopyAndTrim(keyHead, 0);
                    if (!keySet.add(encodedKey)) {
                        throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                    }
                    requestTail = mSegPool.chainAppendCborBytes(requestTail, encodedKey);
                }
            }

            byte[] kwargs = null;
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            // Optional args are built only when capacity is requested; otherwise null is passed to
            // encodeOptionalArgs.
            EnumMap<DaxDataRequestParam, Object> optionalArgs = null;
            if (returnConsumedCapacity.mCode != ReturnConsumedCapacity.NONE.mCode) {
                optionalArgs = new EnumMap<DaxClientStubs.Constants.DaxDataRequestParam, Object>(DaxClientStubs.Constants.DaxDataRequestParam.class);
                optionalArgs.put(DaxClientStubs.Constants.DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            }
            kwargs = DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
            tube = mStubs.batchGetItem_N697851100_1(mSegPool.chainCopyAndTrim(requestHead, 0), kwargs);

            DaxCborInputStream input = tube.getInputStream();
            // The reply must be a two-element array; decodeBatchGet then reads its contents.
            int arrayLen = input.readArrayLength();
            if (arrayLen != 2) {
                throw new UnsupportedEncodingException("BatchGetResponse needs to have two elements, instead had: " + arrayLen);
            }
            BatchGetItemResult result = AttributeValueDecoder.decodeBatchGet(input, keysPerTable, mAttrListCache,
                    tableProjOrdinals);

            // Unprocessed keys come back from the server as bare keys, so each table's read
            // settings are copied from the original request, letting callers resubmit them as they
            // are.
            for (Map.Entry<String, KeysAndAttributes> entry : result.getUnprocessedKeys().entrySet()) {
                String tableName = entry.getKey();
                KeysAndAttributes kaasOut = entry.getValue();
                KeysAndAttributes kaasIn = requestByTable.get(tableName);
                kaasOut.setProjectionExpression(kaasIn.getProjectionExpression());
                kaasOut.setConsistentRead(kaasIn.getConsistentRead());
                kaasOut.setAttributesToGet(kaasIn.getAttributesToGet());
                kaasOut.setExpressionAttributeNames(kaasIn.getExpressionAttributeNames());
            }

            // Fills in zero-capacity entries for requested tables the server left out.
            if (returnConsumedCapacity != ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(verifyBatchConsumedCapacity(
                        result.getConsumedCapacity(), requestByTable.keySet()));
            }
            return result;

        } catch (Throwable t) {
            throw handleException(t, tube);
        } finally {
            // Releases both scratch heads and the tube on every path.
            mSegPool.recycle(keyHead);
            mSegPool.recycle(requestHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> request) throws AmazonClientException {
        // Map-only and capacity-setting overloads build a BatchGetItemRequest and delegate.
        return batchGetItem(new BatchGetItemRequest(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> request, String returnConsumedCapacity)
            throws AmazonClientException {
        return batchGetItem(new BatchGetItemRequest(request, returnConsumedCapacity));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PutItemResult putItem(PutItemRequest request) throws AmazonClientException {

        // Request-level validation runs before allocation and outside the try.
        RequestValidator.validateTableName(request.getTableName());
        RequestValidator.validateExpression(request.getConditionExpression(), null, null, null, null,
                request.getConditionalOperator(), request.getExpected(), null, null, null, null, null,
                request.getExpressionAttributeNames(), request.getExpressionAttributeValues());
        Segment keyHeadSeg = mSegPool.alloc();

        Segment valueHeadSeg = mSegPool.alloc();
        String tableName = request.getTableName();
        // A second, local name check: after trimming, the name must be 3 to 255 characters from
        // letters, digits, '_', '.' and '-'.
        validateTableName(tableName);
        ClientTube tube = null;
        DynamoDBExpressionInfo exp = null;
        try {
            // The key schema is needed first, because key attributes are encoded separately from
            // the rest of the item.
            List<AttributeDefinition> keys = mKeyCache.get(tableName);
            Map<String, AttributeValue> attributes = request.getItem();
            // Encodes only the key attributes of the item into their own chain.
            AttributeValueEncoder.encodeKey(mSegPool, keyHeadSeg, attributes, keys);
            // Encodes the item's other attributes, using the name-list id cache; the returned
            // offset is where the value bytes start, and it is used as the start position of the
            // copy passed to the stub.
            int offset = AttributeValueEncoder.encodeAttributes(request.getItem(), keys, mAttrListIdCache, mSegPool,
                    valueHeadSeg);

            // Expected/ConditionalOperator requests are converted to a condition expression, so
            // encodeConditionalExp has one form to handle.
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }

            ReturnValue returnValue = ReturnValue.fromName(request.getReturnValues());
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());
            // Only non-NONE codes and a non-null condition expression end up in the optional map.
            byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode, returnConsumedCapacity.mCode,
                    returnItemCollectionMetrics.mCode, AttributeValueEncoder.encodeConditionalExp(exp), null);
            tube = mStubs.putItem_N2106490455_1(Encoder.encodeUtf8(tableName),
                    mSegPool.chainCopyAndTrim(keyHeadSeg, 0), mSegPool.chainCopyAndTrim(valueHeadSeg, offset),
                    optional);

            PutItemResult result = new PutItemResult();
            DaxCborInputStream input = tube.getInputStream();
            // Decodes the reply into a map keyed by response parameter; the key schema is passed
            // so decoded items can be matched to the table's keys.
            Map<DaxResponseParam, Object> response = DaxResponseDecoder.decodeResponse(input, mAttrListCache, keys);

            Map<String, AttributeValue> item = (Map<String, AttributeValue>) response.get(DaxResponseParam.Attributes);
            // Capacity defaults to a zero entry for the table when requested but not returned.
            if (returnConsumedCapacity != ReturnConsumedCapacity.NONE) {
                ConsumedCapacity consumedCapacity = (ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity);
                if (null == consumedCapacity) {
                    consumedCapacity = DaxResponseDecoder.newZeroConsumedCapacity(tableName);
                }
                result.setConsumedCapacity(consumedCapacity);
            }
            if (returnItemCollectionMetrics != ReturnItemCollectionMetrics.NONE) {
                ItemCollectionMetrics itemCollectionMetrics = (ItemCollectionMetrics) response.get(DaxResponseParam.ItemCollectionMetrics);
                if (itemCollectionMetrics != null) {
                    result.setItemCollectionMetrics(itemCollectionMetrics);
                }
            }
            // Returned old attributes get each key attribute copied from the request's item, so
            // the returned map carries the key.
            if (item != null) {
                for (AttributeDefinition key : keys) {
                    String keyName = key.getAttributeName();
                    item.put(keyName, attributes.get(keyName));
                }
                result.setAttributes(item);
            }

            return result;

        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            // Both the key and value chains are recycled on every path.
            mSegPool.chainRecycle(keyHeadSeg);
            mSegPool.chainRecycle(valueHeadSeg);
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PutItemResult putItem(String table, Map<String, AttributeValue> item) throws AmazonClientException {
        // Convenience overloads build a PutItemRequest and delegate.
        return putItem(new PutItemRequest(table, item));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PutItemResult putItem(String table, Map<String, AttributeValue> item, String returnValues)
            throws AmazonClientException {
        return putItem(new PutItemRequest(table, item, returnValues));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchWriteItemResult batchWriteItem(BatchWriteItemRequest request) throws AmazonClientException {
        Segment requestTail;
        Segment requestHead = requestTail = mSegPool.alloc();
        Segment keyHead = mSegPool.alloc();

        Segment valueHead = mSegPool.alloc();
        ClientTube tube = null;
        Map<String, List<AttributeDefinition>> keysPerTable = new HashMap<String, List<AttributeDefinition>>();
        TreeSet<byte[]> keySet = new TreeSet<byte[]>(UnsignedComparator.INSTANCE);
        try {
            Map<String, List<WriteRequest>> requestByTable;
            // A null map is rejected inside the try, so handleException turns this
            // IllegalArgumentException into a validation exception.
            if (request.getRequestItems() == null) {
                throw new IllegalArgumentException("1 validation error detected: Value '" + request.getRequestItems()
                        + "' at 'requestItems' failed to satisfy constraint: " +
                        "Member must have length greater than or equal to 1");
            }
            requestByTable = new HashMap<String, List<WriteRequest>>();

            // Remove null or empty list values from map
            for (Map.Entry<String, List<WriteRequest>> requestEntry : request.getRequestItems().entrySet()) {
                if (!CollectionUtils.isNullOrEmpty(requestEntry.getValue())) {
                    requestByTable.put(requestEntry.getKey(), requestEntry.getValue());
                }
            }
            requestTail = mSegPool.chainAppendCborMapPrefix(requestTail, requestByTable.size());
            int totalRequests = 0;
            for (Map.Entry<String, List<WriteRequest>> requestEntry : requestByTable.entrySet()) {
                String tableName = requestEntry.getKey();
                RequestValidator.validateTableName(tableName);
                List<WriteRequest> writeRequests = requestEntry.getValue();
                // The limit applies to the running total across tables and counts null entries
                // too. Example: tables with 20 and 6 requests fail on the second table because 26
                // exceeds 25.
                totalRequests += writeRequests.size();
                if (totalRequests > MAX_WRITE_BATCH_SIZE) {
                    throw new IllegalArgumentException("Batch size should be less than " + MAX_WRITE_BATCH_SIZE);
                }

                List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
                keysPerTable.put(tableName, tableKeys);
                keySet.clear();
                requestTail = mSegPool.chainAppendCborString(requestTail, tableName);
                // Reserve space for the size of writeItem list
                int maxSizeHeaderLen = Encoder.calculateCborFieldSize(writeRequests.size() * 2);
                // chainRequire may move to a new segment with enough room, and advancing mEnd
                // claims the reserved bytes in that segment.
                requestTail = mSegPool.chainRequire(requestTail, maxSizeHeaderLen);
                requestTail.mEnd += maxSizeHeaderLen;

                // Keeps the segment and offset just past the reserved bytes, so the array header
                // can be written there once the real count is known.
                Segment itemArrayStartSegment = requestTail;
                int itemArrayStartOffset = requestTail.mEnd;

                int requestItemCount = 0;
                boolean isEmpty = true;
                // Every non-null request adds two array elements, the key bytes and then the value
                // bytes for a put or CBOR null for a delete, which is why the header counts
                // requestItemCount * 2.
                for (WriteRequest writeRequest : writeRequests) {
                    if (writeRequest == null) {
                        continue;
                    }
                    isEmpty = false;
                    RequestValidator.validate(writeRequest);
                    if (writeRequest.getPutRequest() != null) {
                        PutRequest putRequest = writeRequest.getPutRequest();
                        Map<String, AttributeValue> attributes = putRequest.getItem();
                        // Put items get the batch-specific attribute checks before their key is
                        // encoded.
                        RequestValidator.validateBatchWriteItem(attributes);
                        AttributeValueEncoder.encodeKey(mSegPool, keyHead, attributes, tableKeys);
                        int offset = AttributeValueEncoder.encodeAttributes(attributes, tableKeys, mAttrListIdCache,
                                mSegPool, valueHead);
                        byte[] key = mSegPool.chainCopyAndTrim(keyHead, 0);
                        // Puts and deletes share one key set, so a put and a delete on the same
                        // key in one table are also duplicates.
                        if (!keySet.add(key)) {
                            throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                        }
                        requestTail = mSegPool.chainAppendCborBytes(requestTail, key);
                        requestTail = mSegPool.chainAppendCborBytes(requestTail,
                                mSegPool.chainCopyAndTrim(valueHead, offset));
                        requestItemCount++;
                    } else if (writeRequest.getDeleteRequest() != null) {
                        DeleteRequest deleteRequest = writeRequest.getDeleteRequest();
                        Map<String, AttributeValue> keys = deleteRequest.getKey();
                        AttributeValueEncoder.encodeKey(mSegPool, keyHead, keys, tableKeys);
                        byte[] key = mSegPool.chainCopyAndTrim(keyHead, 0);
                        if (!keySet.add(key)) {
                            throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                        }
                        requestTail = mSegPool.chainAppendCborBytes(requestTail, key);
                        // CBOR null as the value of a delete
                        requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF6);
                        requestItemCount++;
                    }
                }

                // A table whose list held only null entries is rejected with a validation error.
                if (isEmpty) {
                    throw ExceptionTranslator.createValidationException("1 validation error detected: Value '{" + tableName
                            + "=" + writeRequests + "}' at 'requestItems' failed to satisfy constraint: " +
                            "Map value must satisfy constraint: " +
                            "[Member must have length less than or equal to " + MAX_WRITE_BATCH_SIZE
                            + ", Member must have length greater than or equal to 1");
                }

                // 128 is the CBOR array major type
                Encoder.prependCborTypePrefix(itemArrayStartSegment.mBytes, itemArrayStartOffset,
                        128, requestItemCount * 2/*value+key for every item*/);
            }
            // Reached when every table's list was null or empty and was filtered out, including an
            // empty request map.
            if (totalRequests == 0) {
                throw new IllegalArgumentException("1 validation error detected: Value '" + requestByTable
                        + "' at 'requestItems' failed to satisfy constraint: " +
                        "Member must have length greater than or equal to 1");
            }

            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());
            // Batch writes never ask for returned values or send expressions, only the capacity
            // and metrics settings.
            byte[] optional = encodeItemOperationsOptionalParams(ReturnValue.NONE.mCode, returnConsumedCapacity.mCode,
                    returnItemCollectionMetrics.mCode, null, null);
            tube = mStubs.batchWriteItem_116217951_1(mSegPool.chainCopyAndTrim(requestHead, 0), optional);

            DaxCborInputStream inputStream = tube.getInputStream();
            // The per-table key schemas let the decoder rebuild the unprocessed put and delete
            // requests.
            BatchWriteItemResult result = AttributeValueDecoder.decodeBatchWrite(inputStream, keysPerTable, mAttrListCache);

            if (returnConsumedCapacity != ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(verifyBatchConsumedCapacity(
                        result.getConsumedCapacity(), requestByTable.keySet()));
            }
            // When metrics were requested but none came back, an empty map is set so the result
            // never holds null for them.
            if (returnItemCollectionMetrics != ReturnItemCollectionMetrics.NONE &&
                    result.getItemCollectionMetrics() == null) {
                result.setItemCollectionMetrics(new HashMap<String, List<ItemCollectionMetrics>>());
            }
            return result;
        } catch (Throwable t) {
            throw handleException(t, tube);
        } finally {
            // All three scratch heads and the tube are released on every path.
            mSegPool.recycle(keyHead);
            mSegPool.recycle(valueHead);
            mSegPool.recycle(requestHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BatchWriteItemResult batchWriteItem(Map<String, List<WriteRequest>> request) throws AmazonClientException {
        // Map-only overload that wraps the map in a request and delegates.
        return batchWriteItem(new BatchWriteItemRequest(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteItemResult deleteItem(DeleteItemRequest request) throws AmazonClientException {

        // Request-level checks run before allocation and outside the try.
        RequestValidator.validateTableName(request.getTableName());
        RequestValidator.validateExpression(request.getConditionExpression(), null, null, null, null,
                request.getConditionalOperator(), request.getExpected(), null, null, null, null, null,
                request.getExpressionAttributeNames(), request.getExpressionAttributeValues());
        Segment headSegment = mSegPool.alloc();
        String tableName = request.getTableName();

        // Looked up outside the try, so a failed schema fetch reaches the caller straight from the
        // cache.
        List<AttributeDefinition> keys = mKeyCache.get(tableName);
        ClientTube tube = null;
        DynamoDBExpressionInfo exp = null;
        try {

            // The key must match the table's key attributes exactly; it is encoded into the single
            // head chain.
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, headSegment, request.getKey(), keys);

            @SuppressWarnings("unused")
            ReturnValue rv = ReturnValue.fromName(request.getReturnValues());

            // Converts condition settings to expression form before encoding the condition.
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }
            ReturnValue returnValue = ReturnValue.fromName(request.getReturnValues());
            ReturnConsumedCapacity returnConsumedCapacity = ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            ReturnItemCollectionMetrics returnItemCollectionMetrics = ReturnItemCollectionMetrics.fromName(request
                    .getReturnItemCollectionMetrics());

            // Only non-NONE settings and a non-null condition expression are included.
            byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode, returnConsumedCapacity.mCode,
                    returnItemCollectionMetrics.mCode, AttributeValueEncoder.encodeConditionalExp(exp), null);
            tube = mStubs.deleteItem_1013539361_1(Encoder.encodeUtf8(tableName),
                    mSegPool.chainCopyAndTrim(headSegment, 0), optional);

            DaxCborInputStream input = tube.getInputStream();
            DeleteItemResult result = new DeleteItemResult();
            Map<DaxResponseParam, Object> response = DaxResponseDecoder.decodeResponse(input, mAttrListCache, keys);
            Map<String, AttributeValue> item = (Map<String, AttributeValue>) response.get(DaxResponseParam.Attributes);
            ConsumedCapacity consumedCapacity = (ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity);
            if (returnConsumedCapacity != ReturnConsumedCapacity.NONE) {
                if (null == consumedCapacity) {
                    consumedCapacity = DaxResponseDecoder.newZeroConsumedCapacity(tableName);
                }
                result.setConsumedCapacity(consumedCapacity);
            }
            if (returnItemCollectionMetrics != ReturnItemCollectionMetrics.NONE) {
                ItemCollectionMetrics itemCollectionMetrics =
                        (ItemCollectionMetrics) response.get(DaxResponseParam.ItemCollectionMetrics);
                if (itemCollectionMetrics != null) {
                    result.setItemCollectionMetrics(itemCollectionMetrics);
                }
            }
            if (item != null) {
                // Returned old attributes get the key added back. When the request key has as many
                // entries as the schema has key attributes, the whole key map is copied; otherwise
                // only attributes named in the schema are copied, one by one.
                if(keys.size() == request.getKey().size()) {
                    // In delete, the key is already present in the Map. There is no point in recomputing again.
                    item.putAll(request.getKey());
                } else {
                    for (AttributeDefinition key : keys) {
                        String keyName = key.getAttributeName();
                        item.put(keyName, request.getKey().get(keyName));
                    }
                }
                result.setAttributes(item);
            }

            return result;

        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mSegPool.chainRecycle(headSegment);
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key) throws AmazonClientException {
        // Convenience overloads build a DeleteItemRequest and delegate.
        return deleteItem(new DeleteItemRequest(table, key));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key, String returnValues)
            throws AmazonClientException {
        return deleteItem(new DeleteItemRequest(table, key, returnValues));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateItemResult updateItem(UpdateItemRequest request) throws AmazonClientException {

        // Validation and conversion run before any segment is taken, and outside the try.
        RequestValidator.validateTableName(request.getTableName());
        RequestValidator.validateExpression(request.getConditionExpression(), request.getUpdateExpression(),
                null, null, null, request.getConditionalOperator(), request.getExpected(),
                request.getAttributeUpdates(), null, null, null, null,
                request.getExpressionAttributeNames(), request.getExpressionAttributeValues());
        DynamoDBExpressionInfo exp = null;
        // AttributeUpdates and Expected settings are converted to update and condition
        // expressions.
        if (DynamoDBV1Converter.isV1Request(request)) {
            exp = DynamoDBV1Converter.convertV1RequestToV2(request);
        } else {
            exp = new DynamoDBExpressionInfo(request);
        }

        Segment keyHeadSeg = mSegPool.alloc();

        String tableName = request.getTableName();
        ClientTube tube = null;

        try {
            List<AttributeDefinition> keys = mKeyCache.get(tableName);
            // Only the key goes into a segment chain; updateItem sends no item body, and the
            // changes travel in the update expression.
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHeadSeg, request.getKey(), keys);
            // Only the condition and update kinds are asked for; a missing kind comes back null
            // and is then left out of the optional map.
            Map<ExpressionType, byte[]> encodedExprs = AttributeValueEncoder.encodeExpressions(
                    exp.getConditionExpression(), null, null, exp.getUpdateExpression(), null,
                    exp.getExpressionAttributeNames(), exp.getExpressionAttributeValues());
            byte[] condExp = encodedExprs.get(ExpressionType.Condition);
            byte[] updateExp = encodedExprs.get(ExpressionType.Update);

            ReturnValue returnValue = ReturnValue.fromName(request.getReturnValues());
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());

            byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode, returnConsumedCapacity.mCode,
                    returnItemCollectionMetrics.mCode, condExp, updateExp);
            tube = mStubs.updateItem_1425579023_1(Encoder.encodeUtf8(tableName),
                    mSegPool.chainCopyAndTrim(keyHeadSeg, 0), optional);

            DaxCborInputStream input = tube.getInputStream();
            // The request is passed to the decoder along with the key schema and the
            // attribute-list cache.
            UpdateItemResult result = DaxResponseDecoder.decodeUpdateItemResult(input, mAttrListCache, keys, request);

            // Same zero-capacity default as the other item operations.
            if(null == result.getConsumedCapacity() && (returnConsumedCapacity !=
                    ReturnConsumedCapacity.NONE)) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            }
        
            return result;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mSegPool.chainRecycle(keyHeadSeg);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Collects the item-operation options shared by put, delete, update and batch write. NONE
     * codes and null expressions are left out; EnumMap iterates in enum declaration order, so the
     * encoded options follow DaxDataRequestParam order whatever order they were put in.
     */
    private byte[] encodeItemOperationsOptionalParams(int returnValue, int returnConsumedCapacity,
            int returnItemCollectionMetrics, byte[] conditionsExpression, byte[] updateExpression) throws IOException {
        EnumMap<DaxDataRequestParam, Object> optionalArgs =
                new EnumMap<DaxDataRequestParam, Object>(DaxDataRequestParam.class);
        if (returnValue != ReturnValue.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnValues, returnValue);
        }
        if (returnConsumedCapacity != ReturnConsumedCapacity.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity);
        }
        if (returnItemCollectionMetrics != ReturnItemCollectionMetrics.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnItemCollectionMetrics, returnItemCollectionMetrics);
        }
        if (conditionsExpression != null) {
            optionalArgs.put(DaxDataRequestParam.ConditionExpression, conditionsExpression);
        }

        if (updateExpression != null) {
            optionalArgs.put(DaxDataRequestParam.UpdateExpression, updateExpression);
        }
        return DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates) throws AmazonClientException {
        // Convenience overloads build an UpdateItemRequest and delegate.
        return updateItem(new UpdateItemRequest(table, key, attributeUpdates));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates, String returnValues) throws AmazonClientException {
        return updateItem(new UpdateItemRequest(table, key, attributeUpdates, returnValues));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryResult query(QueryRequest request) throws AmazonClientException {

        // Validation, including the Select checks against projection and AttributesToGet, all runs
        // before any tube or segment is taken.
        RequestValidator.validateTableName(request.getTableName());
        RequestValidator.validateExpression(null, null, request.getProjectionExpression(), request.getFilterExpression(),
                request.getKeyConditionExpression(), request.getConditionalOperator(), null, null,
                request.getAttributesToGet(), request.getQueryFilter(), null,
                request.getKeyConditions(), request.getExpressionAttributeNames(),
                request.getExpressionAttributeValues());
        RequestValidator.checkAndThrowIfSelectIsInvalidForProjectionExpression(request.getProjectionExpression(),
                request.getSelect());
        RequestValidator.checkAndThrowIfSelectIsInvalidForAttributestoGet(request.getAttributesToGet(),
                request.getSelect(), request.getProjectionExpression());
        DynamoDBExpressionInfo exp = null;
        if (DynamoDBV1Converter.isV1Request(request)) {
            exp = DynamoDBV1Converter.convertV1RequestToV2(request);
        } else {
            exp = new DynamoDBExpressionInfo(request);
        }
        // Key condition, filter and projection are encoded together; an IllegalArgumentException
        // from the encoder becomes a validation exception right here, since no tube exists yet.
        byte[] keyConds, filter, projection;
        try {
            Map<ExpressionType, byte[]> exprs = AttributeValueEncoder.encodeExpressions(null,
                    exp.getKeyConditionExpression(), exp.getFilterExpression(), null, exp.getProjectionExpression(),
                    exp.getExpressionAttributeNames(), exp.getExpressionAttributeValues());
            keyConds = exprs.get(ExpressionType.KeyCondition);
            filter = exprs.get(ExpressionType.Filter);
            projection = exprs.get(ExpressionType.Projection);
        } catch (IllegalArgumentException e) {
            throw ExceptionTranslator.createValidationException(e.getMessage());
        }

        // Ordinals let the decoder map projected values back to their document paths.
        Map<Integer, DocumentPath> projOrdinals = AttributeValueEncoder.prepareProjection(exp);

        byte[] tName = Encoder.encodeUtf8(request.getTableName());
        String ix = request.getIndexName();
        // The index name stays null when the request has none; that null also decides how the
        // start key is encoded below.
        byte[] ixName = ix == null ? null : Encoder.encodeUtf8(ix);
        Integer limit = request.getLimit();
        RequestValidator.validateLimit(limit);

        Segment tail, head = tail = mSegPool.alloc();
        ClientTube tube = null;
        try {
            List<AttributeDefinition> keys = mKeyCache.get(request.getTableName());
            byte[] startExclusiveKey = null;
            // A table start key is encoded against the table's key schema; with an index,
            // encodeCompoundKey is used, which does not take the table's key list.
            if (request.getExclusiveStartKey() != null) {
                if (ixName == null) {
                    tail = AttributeValueEncoder.encodeKey(mSegPool, tail, request.getExclusiveStartKey(), keys);
                } else {
                    tail = AttributeValueEncoder.encodeCompoundKey(mSegPool, tail, request.getExclusiveStartKey());
                }
                startExclusiveKey = mSegPool.chainCopyAndTrim(head, 0);
            }
            int select = SelectValue.fromName(request.getSelect()).mCode;
            // ALL_PROJECTED_ATTRIBUTES is allowed only with a non-blank index name.
            validateRequiredParamsForSelect(select, ix);

            Boolean scanFwd = request.getScanIndexForward();
            Boolean consistentRead = request.getConsistentRead();
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());

            EnumMap<DaxDataRequestParam, Object> optionalArgs = new EnumMap<DaxDataRequestParam, Object>(
                    DaxDataRequestParam.class);

            // Some of these values may be null (no index, filter, projection or start key);
            // EnumMap accepts null values, and the map as built goes to encodeOptionalArgs.
            optionalArgs.put(DaxDataRequestParam.IndexName, ixName);
            optionalArgs.put(DaxDataRequestParam.FilterExpression, filter);
            optionalArgs.put(DaxDataRequestParam.ProjectionExpression, projection);
            // Select is sent only when the caller set it, even though a code was always computed.
            if (request.getSelect() != null) {
                optionalArgs.put(DaxDataRequestParam.Select, select);
            }
            optionalArgs.put(DaxDataRequestParam.ExclusiveStartKey, startExclusiveKey);
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            // An absent limit is sent as 1000; scan instead leaves the limit out.
            optionalArgs.put(DaxDataRequestParam.Limit, limit == null ? 1000 : limit.intValue());
            // Scan direction defaults to forward and consistent read to false; both are always
            // sent.
            optionalArgs.put(DaxDataRequestParam.ScanIndexForward, scanFwd != null ? scanFwd : true);
            optionalArgs.put(DaxDataRequestParam.ConsistentRead, consistentRead != null ? consistentRead : false);
            byte[] optional = null;
            if (optionalArgs.size() > 0) {
                optional = DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
            }
            // The key condition is a separate stub argument rather than one of the optional
            // parameters.
            tube = mStubs.query_N931250863_1(tName, keyConds, optional);

            DaxCborInputStream input = tube.getInputStream();
            QueryResult result = DaxResponseDecoder.decodeQueryResult(input, mAttrListCache, keys, ix, projOrdinals,
                    request);

            // Adds a zero-capacity entry when capacity was requested but none was returned.
            if(null == result.getConsumedCapacity() && (DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) !=
                    ReturnConsumedCapacity.NONE))
            	result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            
            return result;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            // The start-key chain is recycled whether or not a key was written into it.
            mSegPool.chainRecycle(head);
            mTubePool.recycle(tube);
        }

    }

    /**
     * Returns DEFAULT_ITEM_LIMIT (100) for null and rejects values below 1; for example 0 throws
     * and 5 is returned unchanged.
     */
    private int testAndSetLimitIfAbsent(Integer limit) {
        if (null == limit) {
            return DEFAULT_ITEM_LIMIT;
        } else if (limit < 1) {
            throw new IllegalArgumentException("Limit must be greater than or equal to 1");
        }

        return limit;
    }

    /**
     * Rejects ALL_PROJECTED_ATTRIBUTES when the index name is null or only whitespace; other
     * Select codes pass.
     */
    private void validateRequiredParamsForSelect(int selectValueCode, String ix) {
        if ((selectValueCode == SelectValue.ALL_PROJECTED_ATTRIBUTES.mCode)
                && (null == ix || ix.trim().length() == 0)) {
            throw new IllegalArgumentException(
                    "ALL_PROJECTED_ATTRIBUTES is allowed only when querying an index. Index cannot be empty.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScanResult scan(ScanRequest request) throws AmazonClientException {

        // Only the table name and expression checks run before conversion; scan has no Select
        // checks against projection.
        RequestValidator.validateTableName(request.getTableName());

        RequestValidator.validateExpression(null, null, request.getProjectionExpression(),
                request.getFilterExpression(), null, request.getConditionalOperator(), null, null,
                request.getAttributesToGet(), null, request.getScanFilter(), null,
                request
                .getExpressionAttributeNames(), request.getExpressionAttributeValues());
        DynamoDBExpressionInfo exp = null;

        byte[] filterExp, projection;
        Map<Integer, DocumentPath> projOrdinals;
        try {
            // Conversion runs inside the try, so an IllegalArgumentException from it also becomes
            // a validation exception.
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }
            Map<ExpressionType, byte[]> exprs =
                    AttributeValueEncoder.encodeExpressions(
                            null, null, exp.getFilterExpression(), null,
                            exp.getProjectionExpression(), exp.getExpressionAttributeNames(),
                            exp.getExpressionAttributeValues());

            filterExp = exprs.get(ExpressionType.Filter);
            projection = exprs.get(ExpressionType.Projection);
            // Projection ordinals are prepared from the converted expression info, as in query.
            projOrdinals = AttributeValueEncoder.prepareProjection(exp);
        } catch (IllegalArgumentException e) {
            throw ExceptionTranslator.createValidationException(e.getMessage());
        }

        byte[] tName = Encoder.encodeUtf8(request.getTableName());
        String ix = request.getIndexName();
        byte[] ixName = ix == null ? null : Encoder.encodeUtf8(ix);

        SelectValue select = SelectValue.fromName(request.getSelect());
        // Unlike query's check, only a null index name is rejected; an empty or blank name passes.
        if (SelectValue.ALL_PROJECTED_ATTRIBUTES.equals(select) && ix == null) {
            throw ExceptionTranslator
            .createValidationException("ALL_PROJECTED_ATTRIBUTES can be used only when Querying using an IndexName");
        }

        Segment tail, head = tail = mSegPool.alloc();
        ClientTube tube = null;
        try {
            List<AttributeDefinition> keys = mKeyCache.get(request.getTableName());

            // Start-key encoding follows the same table-versus-index split as query.
            if (request.getExclusiveStartKey() != null) {
                if (ixName == null) {
                    tail = AttributeValueEncoder.encodeKey(mSegPool, tail, request.getExclusiveStartKey(), keys);
                } else {
                    tail = AttributeValueEncoder.encodeCompoundKey(mSegPool, tail, request.getExclusiveStartKey());
                }
            }

            Integer limit = request.getLimit();
            Boolean consistentRead = request.getConsistentRead();
            ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());

            EnumMap<DaxDataRequestParam, Object> optionalArgs = new EnumMap<DaxDataRequestParam, Object>(
                    DaxDataRequestParam.class);

            optionalArgs.put(DaxDataRequestParam.IndexName, ixName);
            optionalArgs.put(DaxDataRequestParam.FilterExpression, filterExp);
            optionalArgs.put(DaxDataRequestParam.ProjectionExpression, projection);
            if (request.getSelect() != null) {
                optionalArgs.put(DaxDataRequestParam.Select, select.mCode);
            }
            // The head chain is copied whatever it holds, so the start-key parameter is set even
            // when the request had none.
            optionalArgs.put(DaxDataRequestParam.ExclusiveStartKey, mSegPool.chainCopyAndTrim(head, 0));
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            optionalArgs.put(DaxDataRequestParam.ConsistentRead, consistentRead != null ? consistentRead : false);
            // Limit, Segment and TotalSegments are sent only when the request sets them; no
            // default limit is added.
            if (limit != null) {
                optionalArgs.put(DaxDataRequestParam.Limit, limit);
            }
            if (request.getSegment() != null) {
                optionalArgs.put(DaxDataRequestParam.Segment, request.getSegment());
            }
            if (request.getTotalSegments() != null) {
                optionalArgs.put(DaxDataRequestParam.TotalSegments, request.getTotalSegments());
            }
            byte[] optional = null;
            if (optionalArgs.size() > 0) {
                optional = DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
            }
            // Scan has no key condition, so only the table name and the options are sent.
            tube = mStubs.scan_N1875390620_1(tName, optional);

            DaxCborInputStream input = tube.getInputStream();
            ScanResult result = DaxResponseDecoder.decodeScanResult(input, mAttrListCache, keys, ix, projOrdinals,
                    request);

            // Zero-capacity default, as in query.
            if(null == result.getConsumedCapacity() && (DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) !=
                    ReturnConsumedCapacity.NONE))
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            
            return result;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mSegPool.chainRecycle(head);
            mTubePool.recycle(tube);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScanResult scan(String table, List<String> attributes) throws AmazonClientException {
        // Convenience overloads build a ScanRequest with the given AttributesToGet and/or scan
        // filter and delegate.
        return scan(new ScanRequest(table).withAttributesToGet(attributes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScanResult scan(String table, Map<String, Condition> filter) throws AmazonClientException {
        return scan(new ScanRequest(table).withScanFilter(filter));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScanResult scan(String table, List<String> attributes, Map<String, Condition> filter)
            throws AmazonClientException {
        return scan(new ScanRequest(table).withAttributesToGet(attributes).withScanFilter(filter));
    }

    @Override
    public ListTablesResult listTables(final ListTablesRequest request) throws AmazonClientException {
        Integer limit = request.getLimit();
        // A missing limit is sent as 0.
        if (limit == null) {
            limit = 0;
        }

        ListTablesResult result = new ListTablesResult();
        ClientTube tube = null;
        try {
            // The exclusive start name is passed as a String, not as pre-encoded bytes.
            tube = mStubs.listTables_1874119219_1(request.getExclusiveStartTableName(), limit);
            CborInputStream input = tube.getInputStream();
            // The reply is two CBOR values read in order: the list of table names, then the last
            // evaluated name.
            result.setTableNames((List<String>) input.readObject());
            result.setLastEvaluatedTableName((String) input.readObject());
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
        // Returned after the finally block has given back the tube.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListTablesResult listTables() throws AmazonClientException {
        // Overloads build a ListTablesRequest from whichever arguments they get and delegate.
        return listTables(new ListTablesRequest());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListTablesResult listTables(String exclusiveStartTableName) throws AmazonClientException {
        return listTables(new ListTablesRequest(exclusiveStartTableName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListTablesResult listTables(String exclusiveStartTableName, Integer limit) throws AmazonClientException {
        return listTables(new ListTablesRequest(exclusiveStartTableName, limit));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ListTablesResult listTables(Integer limit) throws AmazonClientException {
        return listTables(new ListTablesRequest().withLimit(limit));
    }

    @Override
    public ResponseMetadata getCachedResponseMetadata(AmazonWebServiceRequest request) {
        // Unimplemented method
        throw null;
    }

    public AmazonDynamoDBWaiters waiters() {
        // Waiters are not offered by this client; the call always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Fetches a table's key schema; used as the key-cache fetcher.
     */
    public List<AttributeDefinition> defineKeySchema(String tableName) throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.defineKeySchema_N742646399_1(Encoder.encodeUtf8(tableName));
            CborInputStream input = tube.getInputStream();
            List<AttributeDefinition> schema = new ArrayList<AttributeDefinition>();
            // The reply is a map of attribute name to attribute type, read as pairs of objects;
            // list order follows the server's map order.
            int pairs = input.readMapLength();
            for (int i = 0; i < pairs; ++i) {
                schema.add(new AttributeDefinition((String) input.readObject(), (String) input.readObject()));
            }
            return schema;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Removes the key names from the given list in place, changing the caller's list, then asks
     * for an id for the attributes left.
     */
    public Long defineAttributeListId(List<String> attributeNames, List<String> keyNames) throws AmazonClientException {
        for (String k : keyNames) {
            attributeNames.remove(k);
        }
        return defineAttributeListId(attributeNames);
    }

    public Long defineAttributeListId(List<String> attributeNames) throws AmazonClientException {
        // An empty name list maps to id 1 with no remote call; defineAttributeList maps id 1 back
        // to an empty list, so the two stay consistent.
        if (attributeNames.isEmpty()) {
            return 1L;
        }
        ClientTube tube = null;
        try {
            // Any other list gets its id from the server, read back as one long.
            tube = mStubs.defineAttributeListId_N1230579644_1(attributeNames);
            CborInputStream input = tube.getInputStream();
            return input.readLong();
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    public List<String> defineAttributeList(Long attributeListId) throws AmazonClientException {
        // Reverse of the empty-list shortcut: id 1 is answered locally with an immutable empty
        // list.
        if (attributeListId == 1l) {
            return Collections.emptyList();
        }
        ClientTube tube = null;
        try {
            tube = mStubs.defineAttributeList_670678385_1(attributeListId);
            CborInputStream input = tube.getInputStream();
            // Any other id is resolved by the server into a list of attribute names.
            return (List<String>) input.readObject();
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Asks the connected node for the service endpoints it knows about.
     */
    public List<ServiceEndpoint> endpoints() throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.endpoints_455855874_1();
            CborInputStream input = tube.getInputStream();
            // A count of zero or less gives an empty list; otherwise exactly that many endpoints
            // are read in order.
            int count = input.readArrayLength();
            if (count <= 0) {
                return Collections.emptyList();
            }
            List<ServiceEndpoint> eps = new ArrayList<ServiceEndpoint>(count);
            while (count-- > 0) {
                ServiceEndpoint se = ServiceEndpoint.readFrom(input);
                eps.add(se);
            }
            return eps;
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Reads a list of service ids straight from the reply.
     */
    public List<Integer> services() throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.services_N1016793520_1();
            CborInputStream input = tube.getInputStream();
            return (List<Integer>) input.readObject();
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Reads the method ids the server reports for the given service id.
     */
    public List<Integer> methods(int serviceId) throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.methods_785068263_1(serviceId);
            CborInputStream input = tube.getInputStream();
            return (List<Integer>) input.readObject();
        } catch (Throwable e) {
            throw handleException(e, tube);
        } finally {
            mTubePool.recycle(tube);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown() {
        // Closes the tube pool, which this client owns.
        mTubePool.close();
    }

    public void reapIdleConnections() {
        // Asks the pool to drop tubes that have been idle.
        mTubePool.reapIdleTubes();
    }

    /**
     * Sorts a failure into the exception a request method should throw. Rethrowing e lets the
     * catch clauses, tried in order, pick the handling by type. Service errors leave the tube
     * usable and are translated; every other branch resets the tube first. Example: an index error
     * while decoding lands in the Exception branch and is wrapped.
     */
    protected AmazonClientException handleException(Throwable e, ClientTube tube) {
        try {
            throw e;
        } catch (DaxServiceException dce) {
            // Recycle anything but a bad tube
            return ExceptionTranslator.translateException(dce);

        } catch (AmazonClientException de) {
            // Client exceptions are returned unchanged once the tube has been reset.
            mTubePool.reset(tube);
            return de;

        } catch (IllegalArgumentException iae) {
            mTubePool.reset(tube);
            // Argument errors raised inside a request become validation exceptions.
            return ExceptionTranslator.createValidationException(iae.getMessage());
        } catch (IOException ioe) {
            mTubePool.reset(tube);
            // Only I/O failures notify the listener, and only when one was supplied.
            if (mExceptionListener != null) {
                mExceptionListener.onIoException();
            }
            return new AmazonClientException(ioe);
        } catch (Exception ex) {
            mTubePool.reset(tube);
            return new AmazonClientException(ex);
        } catch (Throwable t) {
            // Errors and other non-Exception throwables are rethrown as they are instead of being
            // wrapped.
            mTubePool.reset(tube);
            castAndThrow(e);
            // unreachable, castAndThrow always throws
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends Throwable> void castAndThrow(Throwable e) throws E {
        // Casting to a type variable lets a checked Throwable be thrown without declaring it,
        // because the cast is erased at compile time.
        throw (E) e;
    }

    /**
     * Makes sure each requested table has a consumed-capacity entry. Example: tables {A, B} and a
     * reply with only A gives [A, B with 0.0 units]. A null list is replaced with a new one;
     * otherwise the given list is added to and returned.
     */
    private List<ConsumedCapacity> verifyBatchConsumedCapacity(
            List<ConsumedCapacity> consumedCapacityByTable, Set<String> tables) {
        Set<String> tablesWithConsumedCapacity = new HashSet<String>();
        if (consumedCapacityByTable == null) {
            consumedCapacityByTable = new ArrayList<ConsumedCapacity>();
        }
        for (ConsumedCapacity capacity : consumedCapacityByTable) {
            if (capacity != null) {
                tablesWithConsumedCapacity.add(capacity.getTableName());
            }
        }
        for (String table : tables) {
            if (!tablesWithConsumedCapacity.contains(table)) {
                ConsumedCapacity consumedCapacity = new ConsumedCapacity();
                consumedCapacity.setTableName(table);
                consumedCapacity.setCapacityUnits(0D);
                consumedCapacityByTable.add(consumedCapacity);
            }
        }
        return consumedCapacityByTable;
    }

    /**
     * Allowed table-name characters: ASCII letters, digits, '_', '.' and '-'.
     */
    private static boolean isValid(char ch) {
        return ((ch >= 'A' && ch <= 'Z') ||
                (ch >= 'a' && ch <= 'z') ||
                (ch >= '0' && ch <= '9') ||
                (ch == '_') || (ch == '.') || (ch == '-'));
    }

    private static void validateTableName(String tableName) {
        if (tableName == null) {
            throw ExceptionTranslator.createValidationException("Invalid table/index name.  " +
                    "Table/index names must be between 3 and 255 characters long, and may contain only the characters " +
                    "a-z, A-Z, 0-9, '_', '-', and '.'");
        }
        // Checks the trimmed name, so padding does not count toward the 3 to 255 range; " ab "
        // fails as length 2, while "abc " passes. The request still carries the untrimmed name.
        tableName = tableName.trim();
        final int sz = tableName.length();
        if (sz < 3 || sz > 255) {
            throw ExceptionTranslator.createValidationException("Invalid table/index name.  " +
                    "Table/index names must be between 3 and 255 characters long, and may contain only the characters " +
                    "a-z, A-Z, 0-9, '_', '-', and '.'");
        }
        for (int i = 0; i < sz; i++) {
            if (!isValid(tableName.charAt(i))) {
                throw ExceptionTranslator.createValidationException("Invalid table/index name.  " +
                        "Table/index names must be between 3 and 255 characters long, and may contain only the characters " +
                        "a-z, A-Z, 0-9, '_', '-', and '.'");
            }
        }
    }

    /**
     * Reads the jar manifest's implementation version. A missing version, or any exception such as
     * a null package, gives "unknown" so class initialization cannot fail.
     */
    private static String readClientVersion() {
        try {
            final String version = DaxClient.class.getPackage().getImplementationVersion();
            return version == null ? CLIENT_VERSION_UNKNOWN : version;
        } catch (final Throwable t) {
            return CLIENT_VERSION_UNKNOWN;
        }
    }
}
