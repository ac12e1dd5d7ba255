/*
 * Implements the DynamoDB client API by sending each call to a DAX cluster instead of to DynamoDB
 * itself. Each data operation validates its request, builds CBOR parameters in segments borrowed
 * from mSegPool, calls a method of mStubs that returns a tube from mTubePool, decodes the tube's
 * input stream into the SDK result type, and returns the segments and the tube in a finally block.
 * Item operations run inside invoke, which adds a read or write retry handler and an exception
 * listener. Table operations call the stubs once, without retry. Key schemas and attribute-list
 * ids are cached, and the caches fill themselves by calling defineKeySchema, defineAttributeList
 * and defineAttributeListId on the same server. handleException turns every failure into an
 * AmazonClientException and resets the tube where needed.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.Encoder;
import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxDataRequestParam;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxResponseParam;
import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnConsumedCapacity;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.ReturnItemCollectionMetrics;
import com.amazon.dax.bits.expr.ExpressionType;
import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.Connector;
import com.amazon.dax.client.DaxConnector;
import com.amazon.dax.client.DaxConnectorBase;
import com.amazon.dax.client.DaxHostnameVerifier;
import com.amazon.dax.client.DaxTlsConnector;
import com.amazon.dax.client.SessionVersion;
import com.amazon.dax.client.SocketTubePool;
import com.amazon.dax.client.TubePool;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.exceptions.DaxTransactionCanceledException;
import com.amazon.dax.client.exceptions.MalformedResultException;
import com.amazon.dax.client.generated.DaxClientStubs;
import com.amazon.dax.client.retry.DaxBackoffStrategy;
import com.amazon.dax.client.retry.ReadRetryHandler;
import com.amazon.dax.client.retry.RetryHandler;
import com.amazon.dax.client.retry.WriteRetryHandler;
import com.amazon.dax.client.utils.Utils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Region;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.services.dynamodbv2.AbstractAmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.CancellationReason;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConditionCheck;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.CreateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.Delete;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteTableResult;
import com.amazonaws.services.dynamodbv2.model.DescribeLimitsRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeLimitsResult;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.Get;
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
import com.amazonaws.services.dynamodbv2.model.Put;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TransactGetItem;
import com.amazonaws.services.dynamodbv2.model.TransactGetItemsRequest;
import com.amazonaws.services.dynamodbv2.model.TransactGetItemsResult;
import com.amazonaws.services.dynamodbv2.model.TransactWriteItem;
import com.amazonaws.services.dynamodbv2.model.TransactWriteItemsRequest;
import com.amazonaws.services.dynamodbv2.model.TransactWriteItemsResult;
import com.amazonaws.services.dynamodbv2.model.TransactionCanceledException;
import com.amazonaws.services.dynamodbv2.model.Update;
import com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateTableResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.waiters.AmazonDynamoDBWaiters;
import com.amazonaws.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client state shared by all calls: one stub object, one segment pool, one tube pool and three
 * caches. Every operation borrows from these pools and returns what it borrowed, so the methods
 * can run concurrently only as far as those pool and cache types allow.
 */
public class DaxClient extends AbstractAmazonDynamoDB implements AmazonDaxClient {
    
    /**
     * Name of the system property read by KEY_CACHE_TTL_MILLIS. It is read once per instance
     * during field initialisation, so the property must be set before the client is constructed
     * for it to take effect.
     */
    public static final String KEY_CACHE_TTL_MILLIS_PROPERTY = DaxClient.class.getCanonicalName()+".KEY_CACHE_TTL_MILLIS";
    
    /** 
     * Return a new basic instance that is connected to the given endpoint.
     * Mostly useful for integration testing where we want to use fake
     * credentials and minimal configuration.
     */
    public static DaxClient newTestInstance(String hostname, int port) throws Exception {
        // Passes a null region, which the main constructor replaces with DEFAULT_REGION, and no
        // exception listener.
        return newTestInstance(hostname, port, /*region*/null, /*exceptionListener*/null);
    }
    
    static private final String USER_AGENT_PREFIX = "DaxJavaClient-";
    static private final String CLIENT_VERSION_UNKNOWN = "unknown";
    /**
     * Computed once when the class loads, for example "DaxJavaClient-" followed by the version
     * found by readClientVersion, or by "unknown" when no version is found; it is passed to the
     * stubs and to every pool built here.
     */
    static private final String USER_AGENT = USER_AGENT_PREFIX + readClientVersion();
    /**
     * Template for the field path in transaction validation messages: 1-based item index,
     * operation name, field name. For example, formatting with 2, "put" and "item" gives
     * "transactItems.2.member.put.item".
     */
    static private final String TXN_VALIDATION_ERROR_MSG = 
            "transactItems.%d.member.%s.%s"; 

    /** 
     * Used in unit testing mostly, where several of the AWS options are not needed.
     */
    public static DaxClient newTestInstance(String hostname, int port, String region,
            ExceptionListener exceptionListener) throws Exception {
        // A provider that always returns the same fixed key pair and does nothing on refresh, so
        // requests from the test client are signed with these constant values.
        AWSCredentialsProvider testCredentials = new AWSCredentialsProvider() {
            private final AWSCredentials mCreds = new BasicAWSCredentials("ACCESS_KEY", "SECRET_KEY");
            
            @Override
            public AWSCredentials getCredentials() {
                return mCreds;
            }

            @Override
            public void refresh() {
            }
        };
        
        // The pool is built with getUserAgent(), as the package-private constructor's doc asks.
        return new DaxClient(new SocketTubePool(hostname, port, getUserAgent()), region, testCredentials, exceptionListener);
    }

    /**
     * Performs each wire call and holds the region and the signing settings; setRegion and
     * setAuthTTLMillis forward to it.
     */
    private final DaxClientStubs mStubs;
    /**
     * Table name to key attribute definitions, filled on a miss by defineKeySchema and refreshed
     * after KEY_CACHE_TTL_MILLIS. Every item encoder and decoder here takes its key order from
     * this list. createTable also writes into it directly.
     */
    private final RefreshingCache<String, List<AttributeDefinition>> mKeyCache;
    /** Converts lists of attribute strings to list ids and vice versa */
    private SimpleCache<Long, List<String>> mAttrListCache;
    /**
     * Reverse of mAttrListCache: attribute-name list to list id. Item encoders use it to replace
     * the attribute names of an item with an id. It is final, while mAttrListCache can be replaced
     * through setAttrListCache.
     */
    private final SimpleCache<List<String>, Long> mAttrListIdCache;
    /** For allocation of resources to encode method params */
    private final SegmentPool mSegPool;
    /** Provides pooling of underlying connections */
    private final TubePool mTubePool;
    /** Credentials passed to the stubs */
    private final AWSCredentialsProvider mCreds;
    
    /**
     * Capacity given to each of the three caches built in the constructor.
     */
    private static final int CACHE_SIZE = 1000;
    /**
     * Upper bound on the total write requests across all tables of one batch. The running total
     * adds whole list sizes, so null entries in a list also count toward it.
     */
    private static final int MAX_WRITE_BATCH_SIZE = 25;
    /**
     * Cached copy of values() so that a response parameter id can be turned into an enum by
     * ordinal without allocating an array on each call. An id outside the array throws
     * ArrayIndexOutOfBoundsException, which handleException wraps in an AmazonClientException.
     */
    private static final DaxResponseParam[] RESPONSE_PARAMS = DaxResponseParam.values();
    /**
     * Value returned by testAndSetLimitIfAbsent when no limit is given.
     */
    private static final int DEFAULT_ITEM_LIMIT = 100;
    
    /**
     * Lifetime in milliseconds of a key-schema entry in mKeyCache. It defaults to 60000 (one
     * minute) when the property is absent or is not a valid long.
     */
    public final long KEY_CACHE_TTL_MILLIS = Long.getLong(KEY_CACHE_TTL_MILLIS_PROPERTY, 60000L);
    
    /**
     * Region used when any constructor receives a null region.
     */
    private static final String DEFAULT_REGION = "us-east-1";

    /**
     * Attempt limits given to each new read or write retry handler. The constructors that take no
     * counts pass 0 for both.
     */
    private final int mReadRetryCount;
    private final int mWriteRetryCount;
    private final BackoffStrategy mBackoffStrategy;
    /**
     * Each invoke call asks these suppliers for a new handler, so the retry state of one call
     * never carries over into another.
     */
    private final Supplier<RetryHandler> mReadRetryHandlerSupplier;
    private final Supplier<RetryHandler> mWriteRetryHandlerSupplier;

    /**
     * The listener as given, possibly null. The three wrappers below are built around it, and
     * invoke and handleException receive those wrappers, not this field.
     */
    protected ExceptionListener mExceptionListener;
    /**
     * The wrappers are created even when mExceptionListener is null, so these three fields are
     * never null.
     */
    private final ExceptionListener mReadExceptionListener;
    private final ExceptionListener mWriteExceptionListener;
    private final ExceptionListener mNonItemExceptionListener;


    

    /**
     * Uses no exception listener and the default DaxBackoffStrategy.
     */
    public DaxClient(TubePool tubePool, String region, 
            AWSCredentialsProvider credentialsProvider,
            int readRetries, int writeRetries)
            throws IOException {
        this(tubePool, region, credentialsProvider, null /* ExceptionListener */, readRetries, writeRetries, null /* defaultBackoffStrategy */);
    }
    

    /**
     * Uses the default region, the default AWS credential chain, no listener and zero read and
     * write retries.
     */
    public DaxClient(String hostname, int port) throws IOException {
        this(hostname, port, null);
    }

    /**
     * The region stays null and is replaced by DEFAULT_REGION later; a null provider is replaced
     * by DefaultAWSCredentialsProviderChain.
     */
    public DaxClient(String hostname, int port, AWSCredentialsProvider credsProvider)
    throws IOException {
        this(hostname, port, null, credsProvider);
    }
    
    /**
     * Opens a socket pool for the single host and port, labelled with the client's user agent.
     */
    public DaxClient(String hostname, int port, String region,
            AWSCredentialsProvider credsProvider) throws IOException {
        this(new SocketTubePool(hostname, port, getUserAgent()), region, credsProvider, /*exceptionListener*/null);
    }
    
    /**
     * Like the host-and-port constructor above, but the pool also takes a tube time-to-live and
     * the caller chooses the retry counts; the backoff strategy is the default one.
     */
    public DaxClient(String hostname, int port, String region,
            AWSCredentialsProvider credsProvider, long tubeTtlMs, int readRetryCount,
            int writeRetryCount) throws IOException {
        this(new SocketTubePool(hostname, port, getUserAgent(), tubeTtlMs), region, credsProvider, /*exceptionListener*/null,
                readRetryCount, writeRetryCount, /*backoffStrategy*/null);
    }

    /**
     * Constructor mostly for mocking. Assumes the region is us-east-1.
     */
    public DaxClient(TubePool pool, AWSCredentialsProvider creds) {
        this(pool, /*region*/null, creds, /*exceptionListener*/null);
    }
    
    /**
     * Zero retry counts mean that each read or write handler starts with a limit of 0.
     */
    public DaxClient(TubePool pool, String region,
            AWSCredentialsProvider creds, ExceptionListener el) {
        this(pool, region, creds, el, 0, 0, /*backoffStrategy*/null);
    }
    
    /**
     * Note that the TubePool should be created with the {@link #getUserAgent()}
     * to properly identify the client.
     */
    DaxClient(TubePool pool, String region,
            AWSCredentialsProvider creds, ExceptionListener el, 
            int readRetryCount, int writeRetryCount, BackoffStrategy backoffStrategy) {
        
        // A null provider falls back to the default chain, so mCreds is never null when the stubs
        // are built.
        mCreds = creds != null ? creds : new DefaultAWSCredentialsProviderChain();
        
        mTubePool = pool;

        // The default must be applied before the stubs are created, because the stubs receive the
        // region at construction.
        if (region == null) {
            region = DEFAULT_REGION;
        }
        mStubs = new DaxClientStubs(mTubePool, region, USER_AGENT, mCreds);
        
        // One pool shared by every operation on this client. Each method allocates its head
        // segments from it and must return them, or the pool loses those segments.
        mSegPool = SegmentPool.withCapacity(1024);
        
        // On a miss or after the TTL, the fetcher calls defineKeySchema, so the first item
        // operation on a table costs an extra server round trip before its own request.
        mKeyCache = new RefreshingCache<>(CACHE_SIZE, new RefreshingCache.Fetcher<String, List<AttributeDefinition>>() {
            @Override
            public List<AttributeDefinition> fetch(String key) throws AmazonClientException {
                return defineKeySchema(key);
            }
        }, KEY_CACHE_TTL_MILLIS);
        // A miss turns a list id from a response into names by calling defineAttributeList on the
        // server.
        mAttrListCache = new SimpleCache<Long, List<String>>(CACHE_SIZE) {
            @Override
            protected List<String> fetch(Long key) throws AmazonClientException {
                return defineAttributeList(key);
            }
        };
        // A miss turns an item's attribute-name list into an id by calling defineAttributeListId
        // on the server.
        mAttrListIdCache = new SimpleCache<List<String>, Long>(CACHE_SIZE) {
            @Override
            protected Long fetch(List<String> key) throws AmazonClientException {
                return defineAttributeListId(key);
            }
        };
        
        // The listener is wrapped separately for read, write and non-item operations.
        
        mExceptionListener = el;
        // True only when a listener is present and reports the standard route manager type. The
        // write and non-item wrappers receive this flag; the read wrapper does not.
        final boolean isStandardRouteManagerType = (mExceptionListener != null) && (mExceptionListener.isStandardRouteManagerType());
        

        mReadExceptionListener = new ExceptionListenerRead(mExceptionListener);
        mWriteExceptionListener = new ExceptionListenerWrite(mExceptionListener, isStandardRouteManagerType);
        mNonItemExceptionListener = new ExceptionListenerNonItem(mExceptionListener, isStandardRouteManagerType);
        
        mReadRetryCount = readRetryCount;
        mWriteRetryCount = writeRetryCount;
        // A null strategy is replaced, so every retry handler gets a non-null backoff.
        mBackoffStrategy = backoffStrategy == null ? new DaxBackoffStrategy() : backoffStrategy;
        // The anonymous suppliers read the final fields when get() runs, so each handler uses this
        // instance's count and backoff strategy.
        mReadRetryHandlerSupplier = new Supplier<RetryHandler>() {
            @Override
            public RetryHandler get() throws AmazonClientException {
                return new ReadRetryHandler(mBackoffStrategy, mReadRetryCount);
            }
        };
        
        mWriteRetryHandlerSupplier = new Supplier<RetryHandler>() {
            @Override
            public RetryHandler get() throws AmazonClientException {
                return new WriteRetryHandler(mBackoffStrategy, mWriteRetryCount);
            }
        };
    }
    
    /** Returns the default user agent sent to DAX. */
    public static String getUserAgent() {
        // The same string that the constructors give to the socket pools and to the stubs.
        return USER_AGENT;
    }
    
    /** 
     * Unsigned comparator for TreeSet of byte[].
     */
    private enum UnsignedComparator implements Comparator<byte[]> {
        /**
         * Byte arrays use identity for equals, so the TreeSets of encoded keys need this content
         * comparator to find duplicate keys. Bytes are compared as unsigned values.
         */
        INSTANCE;

        @Override
        public int compare(byte[] a, byte[] b) {
            return com.amazon.cbor.Utils.compareUnsigned(a, b);
        }
    }

    /** Customer can't set endpoint name or port for cluster */
    @Override
    public void setEndpoint(String endpoint) {
        // Always throws: the endpoint is fixed by the tube pool given at construction.
        throw new UnsupportedOperationException("setEndpoint(String) is not supported for cache client");
    }

    @Override
    public void setRegion(Region region) {
        // A null Region is rejected here; otherwise its name goes through the String overload and
        // its checks.
        if (region == null)
            throw new AmazonClientException("Region must not be null");
        
        setRegion(region.getName());
    }
    
    @Override
    public void setRegion(String region) {
        // Null and empty names are both rejected before the stubs see them; any other string is
        // passed on unchanged.
        if (region == null || region.isEmpty()) {
            throw new AmazonClientException("Region must contain a valid name, found: " + region);
        }
        mStubs.setRegion(region);
    }
    
    // Sets how long the cached information for SIGV4 signed requests stays valid.
    void setAuthTTLMillis(long authTTLMillis) {
        // Forwarded unchanged to the stubs, which hold the signing state.
        mStubs.setAuthTTLMillis(authTTLMillis);
    }
    
    // Replaces the attribute list cache.
    void setAttrListCache(SimpleCache<Long, List<String>> attrListCache) {
        // Swaps the cache that response decoders use to turn list ids into names. The id-direction
        // cache and the key cache are not affected.
        mAttrListCache = attrListCache;
    }
    
    /**
     * Lets operation bodies and handler factories throw AmazonClientException without a checked
     * signature; invoke uses it for both.
     */
    public interface Supplier<T> {
        T get() throws AmazonClientException;
    }
    
    /**
     * Runs operation until it returns or the handler refuses another attempt. Each attempt calls
     * beforeRequest, then either reports success to the listener or records the exception and
     * checks canRetry. When no retry is allowed, it throws what the handler reports as the last
     * exception; otherwise it waits in pauseBeforeRetry and loops.
     */
    private <R> R invoke(Supplier<R> operation, Supplier<RetryHandler> retryHandlerSupplier, ExceptionListener exceptionListener) throws AmazonClientException {
        // One handler per call, so the attempt count starts over for every public call.
        final RetryHandler retryHandler = retryHandlerSupplier.get();

        while (true) {
            // Called before every attempt, including the first.
            retryHandler.beforeRequest();
            try {
                final R res = operation.get();
                if (exceptionListener != null) {
                    exceptionListener.onSuccess();
                }
                return res;
            } catch (final AmazonClientException ex) {
                // The exception must be recorded before canRetry is asked, because the decision
                // and lastException both depend on it.
                retryHandler.onException(ex);
                // Exceptions other than I/O failures still count as a completed round trip for the listener
                if (exceptionListener != null && !(ex.getCause() instanceof IOException)) {
                    exceptionListener.onSuccess();
                }
                if (!retryHandler.canRetry()) {
                    throw retryHandler.lastException();
                } else {
                    // The backoff happens only between attempts, never after the last one.
                    retryHandler.pauseBeforeRetry();
                }
            }
        }
    }

    @Override
    public CreateTableResult createTable(final CreateTableRequest request)
            throws AmazonClientException {
        // Unlike the item operations, createTable runs once, with no retry handler.
        ClientTube tube = null;
        // These checks run before any segment is allocated, so a failure here needs no cleanup and
        // does not pass through handleException.
        validateRequestCredentials(request);
        RequestValidator.validateCreateTableRequest(request);

        // headSegment is kept so the whole chain can be recycled; segment is the moving tail, and
        // every append must store the tail it returns because appends can move on to a new
        // segment.
        final Segment headSegment = mSegPool.alloc();
        Segment segment = headSegment;
        
        try {
            // The parameters form an indefinite-length CBOR map, so optional keys can be left out
            // without counting entries. The stream break written before the send closes it.
            segment = mSegPool.chainAppendCborMapStreamPrefix(segment);
            segment = mSegPool.chainAppendCborString(segment, "TableName");
            segment = mSegPool.chainAppendCborString(segment, request.getTableName());

            // construct key schema
            segment = writeKeySchema(segment, request.getKeySchema());

            // fetch all keys
            final AttributeDefinition[] keyNames;
            final String hash, range;
            // A one-element schema has only a hash key, and range is set to "" as a placeholder.
            // With two elements, the one whose KeyType is "HASH" becomes hash. For example [{id,
            // RANGE}, {pk, HASH}] gives hash = pk and range = id.
            if (request.getKeySchema().size() == 1) {
                keyNames = new AttributeDefinition[1];
                hash = request.getKeySchema().get(0).getAttributeName();
                range = "";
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

            // attribute definitions
            segment = mSegPool.chainAppendCborString(segment, "AttributeDefinitions");
            // Each definition is written to the request and also compared with the key names; a
            // match fills keyNames slot 0 (hash) or slot 1 (range). A slot whose name has no
            // definition stays null.
            final List<AttributeDefinition> aDefs = request.getAttributeDefinitions();
            segment = mSegPool.chainAppendCborArrayPrefix(segment, aDefs.size());
            for (final AttributeDefinition ad : aDefs) {
                segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
                segment = mSegPool.chainAppendCborString(segment, "AttributeName");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeName());
                segment = mSegPool.chainAppendCborString(segment, "AttributeType");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeType());
                // each key should match the request definition
                if (ad.getAttributeName().equals(hash)) {
                    keyNames[0] = ad;
                } else if (ad.getAttributeName().equals(range)) { 
                    keyNames[1] = ad;
                }
            }
            
            // add local secondary indexes
            final List<LocalSecondaryIndex> lsis = request.getLocalSecondaryIndexes();
            // The key is written only when at least one index is present, so null and empty lists
            // both omit it.
            if (lsis != null && !lsis.isEmpty()) {
                segment = mSegPool.chainAppendCborString(segment, "LocalSecondaryIndexes");
                segment = mSegPool.chainAppendCborArrayPrefix(segment, lsis.size());
                for (final LocalSecondaryIndex lsi : lsis) {
                    // Each index is validated just before it is written, so an invalid index stops
                    // the request after earlier ones were already encoded; the chain is still
                    // recycled in finally.
                    RequestValidator.validateLocalSecondaryIndex(lsi);
                    segment = writeIndex(segment, lsi.getIndexName(), lsi.getKeySchema(), lsi.getProjection());
                }
            }
            
            // add global secondary indexes
            final List<GlobalSecondaryIndex> gsis = request.getGlobalSecondaryIndexes();
            if (gsis != null && !gsis.isEmpty()) {
                segment = mSegPool.chainAppendCborString(segment, "GlobalSecondaryIndexes");
                segment = mSegPool.chainAppendCborArrayPrefix(segment, gsis.size());
                for (final GlobalSecondaryIndex gsi : gsis) {
                    RequestValidator.validateGlobalSecondaryIndex(gsi);
                    segment = writeIndex(segment, gsi.getIndexName(), gsi.getKeySchema(), 
                            gsi.getProjection(), gsi.getProvisionedThroughput());
                }
            }
            
            // assign provisioned throughput
            final ProvisionedThroughput pt = request.getProvisionedThroughput();
            // Writes nothing when the throughput is null, which the indefinite-length map allows.
            segment = writeProvisionedThroughput(pt, segment);

            // end the map and invoke
            mSegPool.chainAppendCborStreamBreak(segment);
            // The chain is copied into one trimmed array for the stub. The chain itself stays
            // owned here and is recycled in finally.
            tube = mStubs.createTable_N313431286_1(mSegPool.chainCopyAndTrim(headSegment, 0));

            // the resulting table is returned
            final CborInputStream input = tube.getInputStream();
            // The key cache is seeded with keyNames only after the returned description decodes,
            // so a failed call leaves the cache unchanged.
            final TableDescription description = DynamoDbObjectHelpers.readTableDescription(input);
            
            // Update the key cache
            mKeyCache.put(request.getTableName(), Arrays.asList(keyNames));
            return new CreateTableResult().withTableDescription(description);
        } catch (final Throwable e) {
            // Table operations report to the non-item listener, whatever kind of exception
            // occurred.
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            // Both releases run on success and on failure.
            mSegPool.chainRecycle(headSegment);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Appends the "KeySchema" key and an array of two-entry maps, each holding AttributeName and
     * KeyType. A null list or a null element fails validateNotNull before anything is written for
     * it. Returns the new tail, which callers must keep using.
     */
    Segment writeKeySchema(Segment segment,
            final List<KeySchemaElement> kses) throws IOException {
        RequestValidator.validateNotNull(kses, "keySchemaElements");
        
        segment = mSegPool.chainAppendCborString(segment,
                "KeySchema");
        segment = mSegPool.chainAppendCborArrayPrefix(segment, kses.size());
        for (final KeySchemaElement kse : kses) {
            RequestValidator.validateNotNull(kse, "keySchemaElement");
            segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
            segment = mSegPool.chainAppendCborString(segment,
                    "AttributeName");
            segment = mSegPool.chainAppendCborString(segment,
                    kse.getAttributeName());
            segment = mSegPool.chainAppendCborString(segment,
                    "KeyType");
            segment = mSegPool.chainAppendCborString(segment,
                    kse.getKeyType());
        }
        return segment;
    }

    /**
     * Index form used for local secondary indexes, which carry no throughput.
     */
    Segment writeIndex(Segment segment, 
            final String indexName, final List<KeySchemaElement> kses, 
            final Projection proj) throws IOException {
        return writeIndex(segment, indexName, kses, proj, /*provisionedThroughput*/null);
    }
    
    /**
     * Writes a definite-length map, so the count must match the keys actually written: IndexName,
     * KeySchema and Projection make 3, and a non-null pt adds ProvisionedThroughput as the fourth.
     * writeProvisionedThroughput writes its key only for a non-null pt, which keeps the two in
     * step.
     */
    Segment writeIndex(Segment segment,
            final String indexName, final List<KeySchemaElement> kses, 
            final Projection proj, final ProvisionedThroughput pt) throws IOException {
        segment = mSegPool.chainAppendCborMapPrefix(segment, pt == null ? 3 : 4);
        segment = mSegPool.chainAppendCborString(segment,
                "IndexName");
        segment = mSegPool.chainAppendCborString(segment, indexName);
        segment = writeKeySchema(segment, kses);
        segment = mSegPool.chainAppendCborString(segment,
                "Projection");

        // The projection map always holds two entries; a missing non-key list is sent as CBOR null
        // instead of being left out, which keeps the count at 2.
        segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
        
        segment = mSegPool.chainAppendCborString(segment,
                "NonKeyAttributes");
        if (proj.getNonKeyAttributes() == null) {
            segment = mSegPool.chainAppend(segment, (byte) 0xF6); // CBOR null
        } else {
            segment = mSegPool.chainAppendCborArrayPrefix(segment, proj.getNonKeyAttributes().size());
            for (final String s : proj.getNonKeyAttributes()) {
                segment = mSegPool.chainAppendCborString(segment, s);
            }
        }
        
        segment = mSegPool.chainAppendCborString(segment,
                "ProjectionType");
        segment = mSegPool.chainAppendCborString(segment, proj.getProjectionType());
        
        if (pt != null) {
            segment = writeProvisionedThroughput(pt, segment);
        }
        return segment;
    }

    /**
     * Writes the "ProvisionedThroughput" key and a two-entry map, or nothing when pt is null.
     * Callers must either use an indefinite-length map or count this entry only when pt is
     * non-null.
     */
    private Segment writeProvisionedThroughput(final ProvisionedThroughput pt, Segment segment) {
        if (pt != null) {
            segment = mSegPool.chainAppendCborString(segment, "ProvisionedThroughput");
            segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
            segment = mSegPool.chainAppendCborString(segment, "ReadCapacityUnits");
            segment = mSegPool.chainAppendCborInteger(segment, pt.getReadCapacityUnits());
            segment = mSegPool.chainAppendCborString(segment, "WriteCapacityUnits");
            segment = mSegPool.chainAppendCborInteger(segment, pt.getWriteCapacityUnits());
        }
        return segment;
    }

    /**
     * Same encoding as the loop in createTable, but it skips a null list and does not look for key
     * attributes. updateTable uses it.
     */
    private Segment writeAttributeDefinitions(final List<AttributeDefinition> aDefs, Segment segment) {
        if (aDefs != null) {
            segment = mSegPool.chainAppendCborString(segment, "AttributeDefinitions");
            segment = mSegPool.chainAppendCborArrayPrefix(segment, aDefs.size());
            for (final AttributeDefinition ad : aDefs) {
                segment = mSegPool.chainAppendCborMapPrefix(segment, 2);
                segment = mSegPool.chainAppendCborString(segment, "AttributeName");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeName());
                segment = mSegPool.chainAppendCborString(segment, "AttributeType");
                segment = mSegPool.chainAppendCborString(segment, ad.getAttributeType());
            }
        }
        return segment;
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public CreateTableResult createTable(
            final List<AttributeDefinition> attributeDefinitions,
            final String table, final List<KeySchemaElement> keySchema,
            final ProvisionedThroughput pv) throws AmazonClientException {
        // Builds a request from the four values and goes through the same path, including its
        // validation.
        return createTable(new CreateTableRequest(attributeDefinitions, table,
                keySchema, pv));
    }

    @Override
    public UpdateTableResult updateTable(final UpdateTableRequest request)
            throws AmazonClientException {
        // head keeps the start of the chain and seg is the moving tail.
        Segment head = mSegPool.alloc(), seg = head;
        ClientTube tube = null;
        try {
            validateRequestCredentials(request);
            RequestValidator.validateTableName(request.getTableName());
            // The checks run inside the try, so their exceptions pass through handleException with
            // the non-item listener.
            RequestValidator.validate(request.getProvisionedThroughput());
            seg = mSegPool.chainAppendCborMapStreamPrefix(seg);
            seg = mSegPool.chainAppendCborString(seg, "TableName");
            seg = mSegPool.chainAppendCborString(seg, request.getTableName());

            final List<AttributeDefinition> aDefs = request.getAttributeDefinitions();
            seg = writeAttributeDefinitions(aDefs, seg);

            final List<GlobalSecondaryIndexUpdate> updates = request.getGlobalSecondaryIndexUpdates();
            // Left out only when null; an empty list is sent as an empty array.
            if (updates != null) {
                seg = mSegPool.chainAppendCborString(seg, "GlobalSecondaryIndexUpdates");
                seg = mSegPool.chainAppendCborArrayPrefix(seg, updates.size());
                seg = writeGSIUpdates(updates, seg);
            }

            // assign provisioned throughput
            final ProvisionedThroughput pt = request.getProvisionedThroughput();
            seg = writeProvisionedThroughput(pt, seg);
            
            // Written only when the request has a specification; the map always has two entries.
            final StreamSpecification spec = request.getStreamSpecification(); 
            if(spec != null) {
            	seg = mSegPool.chainAppendCborString(seg, "StreamSpecification");
            	seg = mSegPool.chainAppendCborMapPrefix(seg, 2);
            	seg = mSegPool.chainAppendCborString(seg, "StreamEnabled");
            	// CBOR true / false
            	seg = mSegPool.chainAppend(seg, spec.getStreamEnabled() ? (byte) 0xF5 : (byte) 0xF4);
            	seg = mSegPool.chainAppendCborString(seg, "StreamViewType");
            	seg = mSegPool.chainAppendCborString(seg, spec.getStreamViewType());
            }

            // end the map and invoke
            seg = mSegPool.chainAppendCborStreamBreak(seg);
            // finally returns only the tube here; the chain is passed to chainCopyAndRecycle when
            // the call is sent.
            tube = mStubs.updateTable_383747477_1(mSegPool.chainCopyAndRecycle(head, 0));
            final CborInputStream input = tube.getInputStream();
            final TableDescription description = DynamoDbObjectHelpers.readTableDescription(input);
            return new UpdateTableResult().withTableDescription(description);
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * The caller has already written an array prefix of updates.size(), so every element must
     * produce exactly one tagged array or throw. Only the first set action counts: Create is
     * checked before Delete, and Delete before Update, so an update with both Create and Update
     * set is sent as a create.
     */
    private Segment writeGSIUpdates(final List<GlobalSecondaryIndexUpdate> updates, Segment seg)
            throws IOException {
        for (final GlobalSecondaryIndexUpdate update : updates) {
            // Each update is a tagged array: [code, index definition] for create, [code, name] for
            // delete, and [code, name, throughput] for update. An update with none of these set
            // is a validation error.
            if (update.getCreate() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 2);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.CREATE.mCode);
                final CreateGlobalSecondaryIndexAction action = update.getCreate();
                seg = writeIndex(seg, action.getIndexName(), action.getKeySchema(),
                        action.getProjection(), action.getProvisionedThroughput());
            } else if (update.getDelete() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 2);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.DELETE.mCode);
                seg = mSegPool.chainAppendCborString(seg, update.getDelete().getIndexName());
            } else if (update.getUpdate() != null) {
                seg = mSegPool.chainAppendCborArrayPrefix(seg, 3);
                seg = mSegPool.chainAppendCborInteger(seg, DynamoNumerals.GSIUpdate.UPDATE.mCode);
                final UpdateGlobalSecondaryIndexAction action = update.getUpdate();
                seg = mSegPool.chainAppendCborString(seg, action.getIndexName());
                seg = mSegPool.chainAppendCborMapPrefix(seg, 2);
                seg = mSegPool.chainAppendCborString(seg, "ReadCapacityUnits");
                // The update variant writes the throughput as a bare two-entry map after the index
                // name, without a "ProvisionedThroughput" key.
                seg = mSegPool.chainAppendCborInteger(seg, action.getProvisionedThroughput().getReadCapacityUnits());
                seg = mSegPool.chainAppendCborString(seg, "WriteCapacityUnits");
                seg = mSegPool.chainAppendCborInteger(seg, action.getProvisionedThroughput().getWriteCapacityUnits());
            } else {
                // Thrown while the request is being built, so it reaches the caller through the
                // catch block of updateTable.
                throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: "
                        + "One of GlobalSecondaryIndexUpdate Create, Update or Delete must be set");
            }
        }
        return seg;
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public UpdateTableResult updateTable(final String table,
            final ProvisionedThroughput pv) throws AmazonClientException {
        // Builds a request from the table name and throughput and goes through the full path.
        return updateTable(new UpdateTableRequest(table, pv));
    }

    @Override
    public DeleteTableResult deleteTable(final DeleteTableRequest request)
            throws AmazonClientException {
        final String tableName = request.getTableName();
        ClientTube tube = null;
        try {
            validateRequestCredentials(request);
            RequestValidator.validateTableName(request.getTableName());

            // The only parameter is the table name, as UTF-8 bytes from Encoder.encodeUtf8; the
            // reply is a table description.
            tube = mStubs.deleteTable_2120496185_1(Encoder.encodeUtf8(tableName));
            final CborInputStream input = tube.getInputStream();
            final TableDescription table = DynamoDbObjectHelpers.readTableDescription(input);
            return new DeleteTableResult().withTableDescription(table);
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public DeleteTableResult deleteTable(final String table)
            throws AmazonClientException {
        // Wraps the name in a request and goes through the full path.
        return deleteTable(new DeleteTableRequest(table));
    }

    @Override
    public DescribeLimitsResult describeLimits(DescribeLimitsRequest describeLimitsRequest)
            throws AmazonClientException
    {
        ClientTube tube = null;
        try {
            validateRequestCredentials(describeLimitsRequest);
            // Takes no arguments; only the credential check runs first.
            tube = mStubs.describeLimits_N475661135_1();

            CborInputStream in = tube.getInputStream();
            // The reply must be a four-element array: account read, account write, table read and
            // table write maxima, in that order. Any other length throws
            // UnsupportedEncodingException, which is an IOException, so handleException resets the
            // tube and tells the listener about an I/O failure.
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
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    @Override
    public DescribeTableResult describeTable(final DescribeTableRequest request)
            throws AmazonClientException {
        final String tableName = request.getTableName();
        ClientTube tube = null;
        try {
            validateRequestCredentials(request);
            RequestValidator.validateTableName(request.getTableName());

            // Same shape as deleteTable: the name goes out as UTF-8 bytes and a table description
            // comes back.
            tube = mStubs.describeTable_N819330193_1(Encoder.encodeUtf8(tableName));
            final CborInputStream input = tube.getInputStream();
            final TableDescription table = DynamoDbObjectHelpers.readTableDescription(input);
            return new DescribeTableResult().withTable(table);
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public DescribeTableResult describeTable(final String table)
            throws AmazonClientException {
        // Wraps the name in a request and goes through the full path.
        return describeTable(new DescribeTableRequest(table));
    }

    @Override
    public GetItemResult getItem(final GetItemRequest request)
            throws AmazonClientException {
        // Checked once, outside the retry loop. Each attempt then runs the whole of executeGetItem
        // again, including validation and encoding.
        validateRequestCredentials(request);
        return invoke(new Supplier<GetItemResult>() {
            @Override
            public GetItemResult get() {
                return executeGetItem(request);
            }
        }, mReadRetryHandlerSupplier, mReadExceptionListener);
    }

    /**
     * Validates the request, encodes the key in table-key order, sends it with optional kwargs,
     * and decodes the reply. It restores the key into an unprojected item and adds zero consumed
     * capacity when the server returns none and NONE was not requested.
     */
    GetItemResult executeGetItem(final GetItemRequest request)
            throws AmazonClientException {

        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(null, // condition
                                            null, // update
                                            request.getProjectionExpression(), // projection
                                            null, // filter
                                            null, // keyCondition
                                            null, // conditionalOperator
                                            null, // expected
                                            null, // attributeUpdates
                                            request.getAttributesToGet(), // attributesToGet
                                            null, // queryFilter
                                            null, // scanFilter
                                            null, // keyConditions
                                            request.getExpressionAttributeNames(), // exprAttrNames
                                            null); // exprAttrValues
        
        final Segment keyHead = mSegPool.alloc();
        final String tableName = request.getTableName();
        // May call the server through defineKeySchema when the table's schema is not cached or has
        // expired.
        final List<AttributeDefinition> keys = mKeyCache.get(tableName);
        ClientTube tube = null;
        try {
            // Checks that the request key matches the table's key attributes and writes it in
            // their order into keyHead.
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHead, request.getKey(), keys);
            byte[] kwargs = null;
            Map<Integer, DocumentPath> projectionOrdinals = null;
            // When none of the four options is set, kwargs stays null and the stub receives no
            // optional block.
            final boolean hasKwargs =
                    (request.getAttributesToGet() != null)
                    || (request.getConsistentRead() != null)
                    || (request.getProjectionExpression() != null)
                    || (request.getReturnConsumedCapacity() != null);
            if (hasKwargs) {
                // Used as an out parameter, so encodeGetItemKwargs can return the bytes and also
                // hand back the projection map, which stays null when there is no projection.
                AtomicReference<Map<Integer, DocumentPath>> projectionOrdinalsRef = new AtomicReference<>();
                kwargs = encodeGetItemKwargs(request, projectionOrdinalsRef);
                projectionOrdinals = projectionOrdinalsRef.get();
            }
            tube = mStubs.getItem_263244906_1(Encoder.encodeUtf8(tableName), mSegPool.chainCopyAndTrim(keyHead, 0), kwargs);
            final DaxCborInputStream input = tube.getInputStream();
            // A null projectionOrdinals tells the decoder that the item is unprojected.
            final GetItemResult result = decodeGetItemResult(input, request.getKey(), projectionOrdinals);
            
            // always return consumed capacity unless NONE is explicitly specified
            if (DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) != DynamoNumerals.ReturnConsumedCapacity.NONE
                    && null == result.getConsumedCapacity()) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(tableName));
            }
            
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mReadExceptionListener);
        } finally {
            mSegPool.chainRecycle(keyHead);
            mTubePool.recycle(tube);
        }
    }
    
    /**
     * Builds the optional-argument map, keyed by DaxDataRequestParam ordinals. A request that uses
     * AttributesToGet is first converted into a projection expression, so both forms are sent the
     * same way. Only options that differ from the defaults are written.
     */
    private byte[] encodeGetItemKwargs(final GetItemRequest request,
                                       AtomicReference<Map<Integer, DocumentPath>> projectionOrdinals) {
        final Segment kwargsHead = mSegPool.alloc();
        try {
            Segment kwargsTail = kwargsHead;
            DynamoDBExpressionInfo exp = null;
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }

            final String projectionExpression = exp.getProjectionExpression();
            final Map<String, String> expressionAttributeNames = exp.getExpressionAttributeNames();
            kwargsTail = mSegPool.chainAppendCborMapStreamPrefix(kwargsTail);

            if (projectionExpression != null) {
                // The caller passes an empty reference, so this always sets a new map, which
                // prepareProjection then fills.
                projectionOrdinals.compareAndSet(null, new HashMap<Integer, DocumentPath>());
                final byte[] projection = AttributeValueEncoder.encodeProjection(projectionExpression, expressionAttributeNames);
                // Records, for each projected ordinal, the document path it stands for.
                // decodeGetItemResult needs this map to rebuild the projected item.
                AttributeValueEncoder.prepareProjection(projectionExpression, expressionAttributeNames, projectionOrdinals.get());
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail, DaxDataRequestParam.ProjectionExpression.ordinal());
                kwargsTail = mSegPool.chainAppendCborBytes(kwargsTail, projection);

                // Expression attribute names are sent only together with a projection, since no
                // other expression exists for a get.
                if (expressionAttributeNames != null) {
                    kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail, DaxDataRequestParam.ExpressionAttributeNames.ordinal());
                    kwargsTail = mSegPool.chainAppendCborMapPrefix(kwargsTail, expressionAttributeNames.size());
                    for (Entry<String, String> name : expressionAttributeNames.entrySet()) {
                        kwargsTail = mSegPool.chainAppendCborString(kwargsTail, name.getKey());
                        kwargsTail = mSegPool.chainAppendCborString(kwargsTail, name.getValue());
                    }
                }
            }

            // Only a true value is sent; false and null both send nothing.
            if (request.getConsistentRead() != null && request.getConsistentRead()) {
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail, DaxDataRequestParam.ConsistentRead.ordinal());
                kwargsTail = mSegPool.chainAppend(kwargsTail, (byte) 0xF5); // CBOR true
            }

            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            // Sent only when capacity reporting is requested.
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail,
                        DaxDataRequestParam.ReturnConsumedCapacity.ordinal());
                kwargsTail = mSegPool.chainAppendCborInteger(kwargsTail, returnConsumedCapacity.mCode);
            }

            mSegPool.chainAppendCborStreamBreak(kwargsTail);

            // Copied before finally recycles the chain.
            return mSegPool.chainCopyAndTrim(kwargsHead, 0);
        } finally {
            mSegPool.chainRecycle(kwargsHead);
        }
    }

    /**
     * A CBOR null reply means that no item was found and gives an empty result. Otherwise the
     * reply is a map from response-parameter id to value. The loop asks itemsRemaining(i) before
     * each entry and decrements i after each one.
     */
    private GetItemResult decodeGetItemResult(final DaxCborInputStream input, Map<String,AttributeValue> key,
                                              Map<Integer, DocumentPath> projectionOrdinals)
            throws IOException {
        final GetItemResult result = new GetItemResult();
        if (input.tryReadNull()) {
            return result;
        }
        int i = input.streamMapLength();
        while (input.itemsRemaining(i)) {
            final int paramId = input.readInt();
            // The id is an ordinal of DaxResponseParam, resolved through the cached values array.
            final DaxResponseParam param = RESPONSE_PARAMS[paramId];
            decodeGetItemResultEntry(param, input, result, key, projectionOrdinals);
            i--;
        }
        return result;
    }

    /**
     * Only Item and ConsumedCapacity are accepted. Any other parameter throws
     * UnsupportedEncodingException, which reaches handleException as an I/O failure.
     */
    private void decodeGetItemResultEntry(final DaxResponseParam param, DaxCborInputStream input,
                                          final GetItemResult result, Map<String, AttributeValue> key,
                                          Map<Integer, DocumentPath> projectionOrdinals)
            throws IOException {
        switch (param) {
        case Item: {
            final Map<String, AttributeValue> item =
                    AttributeValueDecoder.decodeValue(input, mAttrListCache, projectionOrdinals);
            if (item != null) {
                // without a projection, the request key is merged back into the item
                if (projectionOrdinals == null) {
                    // For example, request key {id: 7} and decoded item {name: "a"} give {name:
                    // "a", id: 7}.
                    item.putAll(key);
                }
                result.setItem(item);
            }
            break;
        }
        case ConsumedCapacity: {
            final ConsumedCapacity capacity = DaxResponseDecoder.decodeConsumedCapacity(input);
            result.setConsumedCapacity(capacity);
            break;
        }
        default: {
            throw new UnsupportedEncodingException("Unknown value type: " + param.name());
        }
        }
    }

    @Override
    public GetItemResult getItem(final String table,
            final Map<String, AttributeValue> key) throws AmazonClientException {
        return getItem(new GetItemRequest(table, key));
    }

    @Override
    public GetItemResult getItem(final String table,
            final Map<String, AttributeValue> key, final Boolean consistentRead)
            throws AmazonClientException {
        return getItem(new GetItemRequest(table, key, consistentRead));
    }

    @Override
    public BatchGetItemResult batchGetItem(final BatchGetItemRequest request)
            throws AmazonClientException {
        // Checked once; retries repeat only executeBatchGetItem.
        validateRequestCredentials(request);
        return invoke(new Supplier<BatchGetItemResult>() {
            @Override
            public BatchGetItemResult get() {
                return executeBatchGetItem(request);
            }
        }, mReadRetryHandlerSupplier, mReadExceptionListener);
    }

    /**
     * Writes a map with one entry per table. Each value is a three-element array: a
     * consistent-read boolean, the encoded projection or CBOR null, and an array of encoded keys.
     * The per-table key schemas and projection maps are kept so that the decoder can rebuild items
     * and unprocessed keys.
     */
    BatchGetItemResult executeBatchGetItem(final BatchGetItemRequest request)
            throws AmazonClientException {
        RequestValidator.validate(request);

            Segment requestHead, requestTail;
            requestHead = requestTail = mSegPool.alloc();
            final Segment keyHead = mSegPool.alloc();
            final Map<String, Map<Integer, DocumentPath>> tableProjOrdinals = new HashMap<String, Map<Integer, DocumentPath>>();
            final Map<String, List<AttributeDefinition>> keysPerTable = new HashMap<String, List<AttributeDefinition>>();
            ClientTube tube = null;
        try {
            // table name -> request
            final TreeSet<byte[]> keySet = new TreeSet<byte[]>(UnsignedComparator.INSTANCE);
            final Map<String, KeysAndAttributes> requestByTable = request.getRequestItems();

            // A definite-length map sized by the number of tables, so every table must write
            // exactly one entry.
            requestTail = mSegPool.chainAppendCborMapPrefix(requestTail, requestByTable.size());
            for (final Entry<String, KeysAndAttributes> tableAndRequest : requestByTable.entrySet()) {
                final String tableName = tableAndRequest.getKey();
                final KeysAndAttributes kaas = tableAndRequest.getValue();

                requestTail = mSegPool.chainAppendCborString(requestTail, tableName);
                requestTail = mSegPool.chainAppendCborArrayPrefix(requestTail, 3);
                
                // First element is the consistent read indicator (CBOR true / false)
                if (kaas.getConsistentRead() != null && kaas.getConsistentRead()) {
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF5);
                } else {
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF4);
                }

                // Convert V1 Request to V2 Projection Expression
                DynamoDBExpressionInfo exp = null;
                if (DynamoDBV1Converter.isV1Request(kaas)) {
                    exp = DynamoDBV1Converter.convertV1RequestToV2(kaas);
                } else {
                    exp = new DynamoDBExpressionInfo(kaas);
                }

                final String projectionExpression = exp.getProjectionExpression();
                final Map<String, String> expressionAttributeNames = exp.getExpressionAttributeNames();
                
                // second element is the projection attributes
                final byte[] proj = AttributeValueEncoder.encodeProjection(projectionExpression, expressionAttributeNames);
                if (proj != null) {
                    // Stored per table so decodeBatchGet can expand that table's projected items.
                    Map<Integer, DocumentPath> projOrdinals = AttributeValueEncoder.prepareProjection(exp);
                    requestTail = mSegPool.chainAppendCborBytes(requestTail, proj);
                    tableProjOrdinals.put(tableName, projOrdinals);
                } else {
                    // Add a CBOR null to represent the case where no projection
                    // expression was supplied.
                    requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF6);
                }

                // Add the array containing the keys
                final List<Map<String, AttributeValue>> keys = (kaas.getKeys() == null ? Collections.<Map<String, AttributeValue>>emptyList() : kaas.getKeys());
                // A null key list was replaced by an empty one, so this writes a zero-length
                // array.
                requestTail = mSegPool.chainAppendCborArrayPrefix(requestTail, keys.size());
                
                // Kept per table for the decoder, which needs each table's key attributes.
                final List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
                keysPerTable.put(tableName, tableKeys);
                keySet.clear();
                for (final Map<String, AttributeValue> key : keys) {
                    AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHead, key, tableKeys);
                    // keyHead is reused for every key, so a copy is taken before the TreeSet keeps
                    // it and before it is appended.
                    final byte[] encodedKey = mSegPool.chainCopyAndTrim(keyHead, 0);
                    // handleException turns this IllegalArgumentException into a validation
                    // exception.
                    if (!keySet.add(encodedKey)) {
                        throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                    }
                    requestTail = mSegPool.chainAppendCborBytes(requestTail, encodedKey);
                }
            }

            byte[] kwargs = null;
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity = ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            EnumMap<DaxDataRequestParam, Object> optionalArgs = null;
            // The optional map stays null unless capacity reporting is requested; then it holds
            // that single entry.
            if (returnConsumedCapacity.mCode != DynamoNumerals.ReturnConsumedCapacity.NONE.mCode) {
                optionalArgs = new EnumMap<>(DaxDataRequestParam.class);
                optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            }
            kwargs = DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
            tube = mStubs.batchGetItem_N697851100_1(mSegPool.chainCopyAndTrim(requestHead, 0), kwargs);
            final DaxCborInputStream input = tube.getInputStream();

            // the response is a two element array
            final int arrayLen = input.readArrayLength();
            if (arrayLen != 2) {
                throw new UnsupportedEncodingException("BatchGetResponse needs to have two elements, instead had: " + arrayLen);
            }

            final BatchGetItemResult result = AttributeValueDecoder.decodeBatchGet(input, keysPerTable, mAttrListCache, tableProjOrdinals);
            
            // populate the unprocessed keys
            for (Entry<String, KeysAndAttributes> entry : result.getUnprocessedKeys().entrySet()) {
                final String tableName = entry.getKey();
                final KeysAndAttributes kaasOut = entry.getValue();
                final KeysAndAttributes kaasIn = requestByTable.get(tableName);
                kaasOut.setProjectionExpression(kaasIn.getProjectionExpression());
                kaasOut.setConsistentRead(kaasIn.getConsistentRead());
                kaasOut.setAttributesToGet(kaasIn.getAttributesToGet());
            	kaasOut.setExpressionAttributeNames(kaasIn.getExpressionAttributeNames());
            }
            
            // always return consumed capacity unless NONE is explicitly specified
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                // Gives every requested table a capacity entry, with zero units for tables the
                // server left out.
                result.setConsumedCapacity(verifyBatchConsumedCapacity(
                        result.getConsumedCapacity(), requestByTable.keySet()));
            }
            
            return result;
        } catch (final Throwable t) {
            throw handleException(t, tube, mReadExceptionListener);
        } finally {
            // The key scratch segment and the request chain are returned, and the tube with them,
            // whether the call succeeded or not.
            mSegPool.recycle(keyHead);
            mSegPool.recycle(requestHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public BatchGetItemResult batchGetItem(
            final Map<String, KeysAndAttributes> request)
            throws AmazonClientException {
        return batchGetItem(new BatchGetItemRequest(request));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public BatchGetItemResult batchGetItem(
            final Map<String, KeysAndAttributes> request,
            final String returnConsumedCapacity) throws AmazonClientException {
        return batchGetItem(new BatchGetItemRequest(request,
                returnConsumedCapacity));
    }

    @Override
    public PutItemResult putItem(final PutItemRequest request)
            throws AmazonClientException {
        // Checked once; write retries repeat only executePutItem.
        validateRequestCredentials(request);
        return invoke(new Supplier<PutItemResult>() {
            @Override
            public PutItemResult get() {
                return executePutItem(request);
            }
        }, mWriteRetryHandlerSupplier, mWriteExceptionListener);
    }

    /**
     * Encodes the key and the remaining attributes separately, sends them with optional return and
     * condition settings, and decodes the reply into a map keyed by response parameter. Returned
     * attributes get the key values copied back from the request item.
     */
    PutItemResult executePutItem(final PutItemRequest request)
            throws AmazonClientException {
        
        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(request.getConditionExpression(), 
                                            null, // update
                                            null, // projection
                                            null, // filter
                                            null, // keyCondition
                                            request.getConditionalOperator(), // conditionalOperator
                                            request.getExpected(), // expected
                                            null, // attributeUpdates
                                            null, // attributesToGet
                                            null, // queryFilter
                                            null, // scanFilter
                                            null, // keyConditions
                                            request.getExpressionAttributeNames(), // exprAttrNames
                                            request.getExpressionAttributeValues()); // exprAttrValues
        
            final Segment keyHeadSeg = mSegPool.alloc();
            final Segment valueHeadSeg = mSegPool.alloc();
            final String tableName = request.getTableName();
            // Length 3 to 255 after trimming and a restricted character set; this check runs
            // before the try, so its exception goes straight to invoke.
            validateTableName(tableName);

            ClientTube tube = null;
            DynamoDBExpressionInfo exp = null;
        try {
            final List<AttributeDefinition> keys = mKeyCache.get(tableName);
            final Map<String , AttributeValue> attributes = request.getItem();
            // The key is taken from the item and written in table-key order; the item itself is
            // not changed.
            AttributeValueEncoder.encodeKey(mSegPool, keyHeadSeg, attributes, keys);
            // The returned offset marks where the attribute encoding starts in valueHeadSeg, and
            // the copy sent to the server starts there.
            final int offset = AttributeValueEncoder.encodeAttributes(request.getItem(), keys, mAttrListIdCache, mSegPool, valueHeadSeg);

            // Convert V1 Request to V2 Condition Expression
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);    
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }
            
            // return value determines what the server sends back
            final DynamoNumerals.ReturnValue returnValue =
                    DynamoNumerals.ReturnValue.fromName(request.getReturnValues());
            
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            
            final DynamoNumerals.ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());
    
            
            // The condition expression is the only expression for a put; the update slot is null,
            // and NONE codes are left out of the block.
            final byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode, returnConsumedCapacity.mCode,
                            returnItemCollectionMetrics.mCode,
                            AttributeValueEncoder.encodeConditionalExp(exp), null);
            
            tube = mStubs.putItem_N2106490455_1(Encoder.encodeUtf8(tableName), 
                                                mSegPool.chainCopyAndTrim(keyHeadSeg, 0), 
                                                mSegPool.chainCopyAndTrim(valueHeadSeg, offset), 
                                                optional);
            
            // decode the payload, depending on the requested return type,
            // then return it to the caller
            final PutItemResult result = new PutItemResult();
            final DaxCborInputStream input = tube.getInputStream();
            
            // The decoder returns a map from response parameter to its decoded value; a parameter
            // that is absent is simply missing from the map.
            Map<DaxResponseParam, Object> response = DaxResponseDecoder.decodeResponse(input, mAttrListCache, keys);
            final Map<String, AttributeValue> item = (Map<String, AttributeValue>) response.get(DaxResponseParam.Attributes);
            
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                ConsumedCapacity consumedCapacity = (ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity);
                
                // always return consumed capacity unless NONE is explicitly specified
                if (null == consumedCapacity) {
                    consumedCapacity = DaxResponseDecoder.newZeroConsumedCapacity(tableName);
                }
                
                result.setConsumedCapacity(consumedCapacity);
            }
            
            // Metrics are set only when requested and present, unlike capacity, which gets a zero
            // value when missing.
            if (returnItemCollectionMetrics != DynamoNumerals.ReturnItemCollectionMetrics.NONE) {
                ItemCollectionMetrics itemCollectionMetrics = (ItemCollectionMetrics) response.get(DaxResponseParam.ItemCollectionMetrics);
                
                // only set the item metrics if present
                if (null != itemCollectionMetrics) {
                    result.setItemCollectionMetrics(itemCollectionMetrics);
                }
            }
            
            if (item != null) {
                // put the keys back into the response as attribute values
                for (final AttributeDefinition key : keys) {
                    // The value comes from the request item and replaces any value the returned
                    // map holds under the key name.
                    final String keyName = key.getAttributeName();
                    item.put(keyName, attributes.get(keyName));
                }
                result.setAttributes(item);
            }
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mWriteExceptionListener);
        } finally {
            mSegPool.chainRecycle(keyHeadSeg);
            mSegPool.chainRecycle(valueHeadSeg);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public PutItemResult putItem(final String table,
            final Map<String, AttributeValue> item) throws AmazonClientException {
        return putItem(new PutItemRequest(table, item));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public PutItemResult putItem(final String table,
            final Map<String, AttributeValue> item, final String returnValues)
            throws AmazonClientException {
        return putItem(new PutItemRequest(table, item, returnValues));
    }

    /**
     * Executes a TransactGetItemsRequest.
     *
     * Calls deserialization/bunch of validation methods according to the protocol.
     * @param request of type TransactGetItemsRequest
     * @return TransactGetItemsResult returns the result.
     */
    @Override
    public TransactGetItemsResult transactGetItems(TransactGetItemsRequest request) {

        // Checked once; read retries repeat only executeTransactGetItems.
        validateRequestCredentials(request);
        return invoke(new Supplier<TransactGetItemsResult>() {
            public TransactGetItemsResult get() {
                return executeTransactGetItems(request);
            }
        }, mReadRetryHandlerSupplier, mReadExceptionListener);
    }

    /**
     * Builds three parallel CBOR arrays (table names, keys, projections) with one element per
     * item, in request order. keysPerRequest and projectionOrdinalsPerRequest keep the same order,
     * so the decoder and the cancellation handler can match reply entry i to request item i.
     */
    TransactGetItemsResult executeTransactGetItems(final TransactGetItemsRequest request) throws AmazonClientException {

        // Checked before any segment is allocated.
        if (request.getTransactItems() == null) {
            throw ExceptionTranslator.createValidationException(
                    "1 validation error detected: Value null at 'transactItems' failed to satisfy constraint: Member must not be null");
        }

        final Segment singleKeyHead = mSegPool.alloc();
        Segment keysHead, keysTail;
        keysHead = keysTail = mSegPool.alloc();
        Segment tableNamesHead, tableNamesTail;
        tableNamesHead = tableNamesTail = mSegPool.alloc();
        Segment projectionExprsTail, projectionExprsHead;
        projectionExprsTail = projectionExprsHead = mSegPool.alloc();
        ClientTube tube = null;
        final Map<String, List<AttributeDefinition>> keysPerTable = new HashMap<>();
        final List<Map<String, AttributeValue>> keysPerRequest = new ArrayList<>(request.getTransactItems().size());
        final List<Map<Integer, DocumentPath>> projectionOrdinalsPerRequest =
                new ArrayList<>(request.getTransactItems().size());
        // An empty list is rejected, so every array below has at least one element.
        if (request.getTransactItems().size() < 1) {
            throw ExceptionTranslator.createValidationException("1 validation error detected: Value '" + request.getTransactItems()
                    +
                    "' at 'transactItems' failed to satisfy constraint: Member must have length greater than or equal to 1");
        }
        try {
            keysTail = mSegPool.chainAppendCborArrayPrefix(keysTail, request.getTransactItems().size());
            tableNamesTail = mSegPool.chainAppendCborArrayPrefix(tableNamesTail, request.getTransactItems()
                    .size());
            projectionExprsTail = mSegPool.chainAppendCborArrayPrefix(projectionExprsTail, request
                    .getTransactItems().size());

            int i = 0;
            for (final TransactGetItem transactGetItem : request.getTransactItems()) {
                // A null element rejects the whole request.
                if (transactGetItem == null) {
                    throw ExceptionTranslator
                            .createValidationException("1 validation error detected: Value '" + request.getTransactItems()
                                    + "' at 'transactItems' failed to satisfy constraint: Member must not be null");
                }

                // Each element must carry a Get; no other operation is accepted in a read
                // transaction.
                if (transactGetItem.getGet() == null) {
                    throw ExceptionTranslator
                            .createValidationException("Invalid Request: TransactWriteRequest should contain Get request");
                }

                final Get get = transactGetItem.getGet();
                final Map<String, AttributeValue> key = get.getKey();
                final String tableName = get.getTableName();
                final String projectionExpr = get.getProjectionExpression();

                // For the second item, a failure reports the path
                // "transactItems.2.member.get.tableName".
                RequestValidator.validateTableName(tableName, String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), "get", "tableName"));
                RequestValidator.validateTransactItem(key, String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), "get", "key"));

                RequestValidator.validateExpression(null, // conditionExpr
                        null, // updateExpr
                        projectionExpr, // projectionExpr
                        null, // filterExpr
                        null, // keyConditionExpr
                        null, // conditionalOperator
                        null, // expected
                        null, // attributeUpdates
                        null, // attributesToGet
                        null, // queryFilter
                        null, // scanFilter
                        null, // keyConditions
                        get.getExpressionAttributeNames(), // exprAttrNames
                        null); // exprAttrValues

                final List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
                keysPerTable.put(tableName, tableKeys);

                keysPerRequest.add(key);
                // Validates the key against the table schema and encodes it into the reused
                // single-key head, which is then copied into the keys array.
                AttributeValueEncoder.validateAndEncodeKey(mSegPool, singleKeyHead, key, tableKeys);
                keysTail = mSegPool.chainAppendCborBytes(keysTail, mSegPool.chainCopyAndTrim(singleKeyHead, 0));
                // The table name is written as a byte string that holds its UTF-8 encoding.
                tableNamesTail  = mSegPool.chainAppendCborBytes(tableNamesTail, Encoder.encodeUtf8(tableName));

                // Without a projection, a CBOR null and a null ordinal map are added, so both
                // lists keep one entry per item.
                if (projectionExpr != null) {
                    final Map<Integer, DocumentPath> projectionOrdinals = new HashMap<Integer, DocumentPath>();
                    AttributeValueEncoder.prepareProjection(projectionExpr, get.getExpressionAttributeNames(),
                            projectionOrdinals);

                    projectionOrdinalsPerRequest.add(projectionOrdinals);
                    projectionExprsTail = mSegPool.chainAppendCborBytes(projectionExprsTail,
                            AttributeValueEncoder.encodeProjection(projectionExpr, get.getExpressionAttributeNames()));
                } else {
                    projectionExprsTail = mSegPool.chainAppendCborNull(projectionExprsTail);
                    projectionOrdinalsPerRequest.add(null);
                }
                i++;
            }

            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity = ReturnConsumedCapacity
                    .fromName(request.getReturnConsumedCapacity());
            // Only capacity reporting is optional here; return values and item metrics are sent as
            // NONE.
            final byte[] kwargs = encodeItemOperationsOptionalParams(DynamoNumerals.ReturnValue.NONE.mCode,
                    returnConsumedCapacity.mCode, DynamoNumerals.ReturnItemCollectionMetrics.NONE.mCode, null, null);

            tube = mStubs.transactGetItems_1866287579_1(mSegPool.chainCopyAndTrim(tableNamesHead, 0),
                    mSegPool.chainCopyAndTrim(keysHead, 0), mSegPool.chainCopyAndTrim(projectionExprsHead, 0), kwargs);
            final DaxCborInputStream inputStream = tube.getInputStream();
            TransactGetItemsResult result = null;
            result = DaxResponseDecoder.decodeTransactGet(inputStream, keysPerRequest, projectionOrdinalsPerRequest, mAttrListCache);

            // always return consumed capacity unless NONE is explicitly specified
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(verifyBatchConsumedCapacity(result.getConsumedCapacity(), keysPerTable.keySet()));
            }
            return result;

        } catch (final Throwable t) {
            // The keys in request order let a cancellation be turned into one reason per item.
            throw handleTransactionException(t, keysPerRequest, tube, mReadExceptionListener);

        } finally {
            // Each head is returned whether the call succeeded or failed.
            mSegPool.recycle(singleKeyHead);
            mSegPool.recycle(keysHead);
            mSegPool.recycle(tableNamesHead);
            mSegPool.recycle(projectionExprsHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Executes a TransactWriteItemsRequest.
     *
     * Calls deserialization/bunch of validation methods according to the protocol.
     * @param request of type TransactWriteItemsRequest
     * @return TransactWriteItemsResult returns the result.
     */
    @Override
    public TransactWriteItemsResult transactWriteItems(TransactWriteItemsRequest request) {

        // Checked once; write retries repeat only executeTransactWriteItems.
        validateRequestCredentials(request);
        return invoke(new Supplier<TransactWriteItemsResult>() {
            public TransactWriteItemsResult get() {
                return executeTransactWriteItems(request);
            }
        }, mWriteRetryHandlerSupplier, mWriteExceptionListener);
    }

    /**
     * Builds seven parallel CBOR arrays sized to the item count (operations, table names, keys,
     * values, return-values-on-failure codes, condition expressions, update expressions). Every
     * item must append exactly one element to each array or throw, or the arrays fall out of step
     * with their prefixes. The stub also receives a null in its fifth argument.
     */
    TransactWriteItemsResult executeTransactWriteItems(final TransactWriteItemsRequest request) throws AmazonClientException {

        if (request.getTransactItems() == null) {
            throw ExceptionTranslator.createValidationException(
                    "1 validation error detected: Value null at 'transactItems' failed to satisfy constraint: Member must not be null");
        }

        final Segment singleKeyHead = mSegPool.alloc();
        final Segment singleValueHead = mSegPool.alloc();
        Segment keysHead, keysTail;
        keysHead = keysTail = mSegPool.alloc();
        Segment valuesHead, valuesTail;
        valuesHead = valuesTail = mSegPool.alloc();
        Segment operationsHead, operationsTail;
        operationsHead = operationsTail = mSegPool.alloc();
        Segment tableNamesHead, tableNamesTail;
        tableNamesHead = tableNamesTail = mSegPool.alloc();
        Segment updateExprsHead, updateExprsTail;
        updateExprsHead = updateExprsTail = mSegPool.alloc();
        Segment conditionExprsHead, conditionExprsTail;
        conditionExprsHead = conditionExprsTail = mSegPool.alloc();
        Segment rvOnConditionCheckHead, rvOnConditionCheckTail;
        rvOnConditionCheckHead = rvOnConditionCheckTail = mSegPool.alloc();
        ClientTube tube = null;
        final Map<String, TreeSet<byte[]>> keySetPerTable = new HashMap<>();
        final Map<String, List<AttributeDefinition>> keysPerTable = new HashMap<>();
        final List<Map<String, AttributeValue>>keysPerRequest = new ArrayList<>(request.getTransactItems().size());
        // An empty list is rejected before any array prefix is written.
        if (request.getTransactItems().size() < 1) {
            throw ExceptionTranslator.createValidationException("1 validation error detected: Value '" + request.getTransactItems()
                    +
                    "' at 'transactItems' failed to satisfy constraint: Member must have length greater than or equal to 1");
        }
        try {
            keysTail = mSegPool.chainAppendCborArrayPrefix(keysTail, request.getTransactItems().size());
            valuesTail = mSegPool.chainAppendCborArrayPrefix(valuesTail, request.getTransactItems().size());
            operationsTail = mSegPool.chainAppendCborArrayPrefix(
                    operationsTail,
                    request.getTransactItems().size());
            tableNamesTail = mSegPool.chainAppendCborArrayPrefix(tableNamesTail, request.getTransactItems()
                    .size());
            rvOnConditionCheckTail = mSegPool.chainAppendCborArrayPrefix(rvOnConditionCheckTail,
                    request.getTransactItems().size());
            updateExprsTail = mSegPool.chainAppendCborArrayPrefix(updateExprsTail, request.getTransactItems()
                    .size());
            conditionExprsTail = mSegPool.chainAppendCborArrayPrefix(conditionExprsTail, request
                    .getTransactItems().size());

            int i = 0;
            for (final TransactWriteItem transactWriteItem : request.getTransactItems()) {
                if (transactWriteItem == null) {
                    throw ExceptionTranslator
                            .createValidationException("1 validation error detected: Value '" + request.getTransactItems()
                                    + "' at 'transactItems' failed to satisfy constraint: Member must not be null");
                }

                // Reset for each item; each operation block below fills the same locals.
                String tableName = null;
                String updateExpr = null;
                String conditionExpr = null;
                String rvOnConditionCheckFailure = null;
                DynamoNumerals.Operation operation = null;
                Map<String, AttributeValue> key = null;
                Map<String, AttributeValue> item = null;
                Map<String, AttributeValue> eAttrVal = null;
                Map<String, String> eAttrName = null;
                String opName = null;
                // Counts how many of the four operations are set. Each block overwrites the shared
                // locals, so the check after the blocks must reject any count other than 1.
                int operations = 0;

                if (transactWriteItem.getConditionCheck() != null) {
                    operations++;
                    final ConditionCheck check = transactWriteItem.getConditionCheck();
                    tableName = check.getTableName();
                    operation = DynamoNumerals.Operation.CHECK;
                    key = check.getKey();
                    conditionExpr = check.getConditionExpression();
                    // A condition check needs a condition expression. For the first item, the
                    // failure names "transactItems.1.member.conditionCheck.conditionExpression".
                    if (conditionExpr == null) {
                        throw ExceptionTranslator
                        .createValidationException("Value null at '"
                                + String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), "conditionCheck", "conditionExpression")
                                + "' failed to satisfy constraint: Member must not be null");
                    }
                    eAttrName = check.getExpressionAttributeNames();
                    eAttrVal = check.getExpressionAttributeValues();
                    rvOnConditionCheckFailure = check.getReturnValuesOnConditionCheckFailure();
                    opName = "conditionCheck";
                }

                // A put carries a whole item, not a key; the key is extracted from the item
                // further down.
                if (transactWriteItem.getPut() != null) {
                    operations++;
                    final Put put = transactWriteItem.getPut();
                    tableName = put.getTableName();
                    operation = DynamoNumerals.Operation.PUT;
                    item = put.getItem();
                    conditionExpr = put.getConditionExpression();
                    eAttrName = put.getExpressionAttributeNames();
                    eAttrVal = put.getExpressionAttributeValues();
                    rvOnConditionCheckFailure = put.getReturnValuesOnConditionCheckFailure();
                    opName = "put";
                }

                if (transactWriteItem.getDelete() != null) {
                    operations++;
                    final Delete delete = transactWriteItem.getDelete();
                    tableName = delete.getTableName();
                    operation = DynamoNumerals.Operation.DELETE;
                    key = delete.getKey();
                    conditionExpr = delete.getConditionExpression();
                    eAttrName = delete.getExpressionAttributeNames();
                    eAttrVal = delete.getExpressionAttributeValues();
                    rvOnConditionCheckFailure = delete.getReturnValuesOnConditionCheckFailure();
                    opName = "delete";
                }

                if (transactWriteItem.getUpdate() != null) {
                    operations++;
                    final Update update = transactWriteItem.getUpdate();
                    tableName = update.getTableName();
                    operation = DynamoNumerals.Operation.PARTIAL_UPDATE;
                    key = update.getKey();
                    conditionExpr = update.getConditionExpression();
                    updateExpr = update.getUpdateExpression();
                    // An update needs an update expression, checked here before the expressions
                    // are validated.
                    if (updateExpr == null) {
                        throw ExceptionTranslator
                        .createValidationException("1 validation error detected: Value null at '"
                                + String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), "update", "updateExpression")
                                + "' failed to satisfy constraint: Member must not be null");
                    }
                    eAttrName = update.getExpressionAttributeNames();
                    eAttrVal = update.getExpressionAttributeValues();
                    rvOnConditionCheckFailure = update.getReturnValuesOnConditionCheckFailure();
                    opName = "update";
                }

                if (operations > 1) {
                    throw ExceptionTranslator
                            .createValidationException("TransactItems can only contain one of ConditionCheck, Put, Update or Delete");

                } else if (operations == 0) {
                    throw ExceptionTranslator
                            .createValidationException("Invalid Request: TransactWriteRequest should contain Delete or Put or Update request");
                }

                RequestValidator.validateTableName(tableName, String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), opName, "tableName"));

                // Put items are validated as items; the other operations validate their key maps.
                RequestValidator.validateTransactItem(opName.equals("put") ? item : key,
                        String.format(TXN_VALIDATION_ERROR_MSG, (i + 1), opName, opName.equals("put") ? "item" : "key"));

                RequestValidator.validateExpression(conditionExpr, // condition
                        updateExpr, // update
                        null, // projection
                        null, // filter
                        null, // keyCondition
                        null, // conditionalOperator
                        null, // expected
                        null, // attributeUpdates
                        null, // attributesToGet
                        null, // queryFilter
                        null, // scanFilter
                        null, // keyConditions
                        eAttrName, // exprAttrNames
                        eAttrVal); // exprAttrValues

                final List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
                keysPerTable.put(tableName, tableKeys);

                // The key part of the item or of the key map, in table-key order, is saved for the
                // decoder and for cancellation reasons.
                keysPerRequest.add(Utils.extractKey(item == null ? key : item, tableKeys));

                // Only explicit keys get this schema check; put items are checked through
                // validateTransactItem and encodeKey.
                if (key != null) {
                    RequestValidator.validateKey(key, tableKeys);
                }
                // Uses the item for a put and the key otherwise; the bytes are copied out of the
                // reused head.
                AttributeValueEncoder.encodeKey(mSegPool, singleKeyHead, item == null ? key : item, tableKeys);
                final byte[] keyBytes = mSegPool.chainCopyAndTrim(singleKeyHead, 0);
                // One set per table, created on first use. A second operation on the same key in
                // the same table is rejected, while the same key in two tables is allowed.
                TreeSet<byte[]> keySet = keySetPerTable.get(tableName);
                if (keySet == null) {
                    keySet = new TreeSet<byte[]>(UnsignedComparator.INSTANCE);
                    keySetPerTable.put(tableName, keySet);
                }
                if (!keySet.add(keyBytes)) {
                    throw ExceptionTranslator
                            .createValidationException("Transaction request cannot include multiple operations on one item");
                } else {
                    keysTail = mSegPool.chainAppendCborBytes(keysTail, keyBytes);
                }

                // Only puts have attribute values; other operations add a CBOR null to keep the
                // values array aligned.
                if (item != null) {
                    final int offset = AttributeValueEncoder
                            .encodeAttributes(item, tableKeys, mAttrListIdCache, mSegPool, singleValueHead);
                    valuesTail = mSegPool.chainAppendCborBytes(valuesTail, mSegPool.chainCopyAndTrim(singleValueHead, offset));
                } else {
                    valuesTail = mSegPool.chainAppendCborNull(valuesTail);
                }

                operationsTail = mSegPool.chainAppendCborInteger(operationsTail, operation.mCode);
                tableNamesTail = mSegPool.chainAppendCborBytes(tableNamesTail, Encoder.encodeUtf8(tableName));

                // If conditions are not applied, by default we deliver NONE.
                if (rvOnConditionCheckFailure != null) {
                    // The named option is converted to its numeric code; requests without it get
                    // the NONE code.
                    rvOnConditionCheckTail = mSegPool.chainAppendCborInteger(rvOnConditionCheckTail, DynamoNumerals.ReturnValueOnConditionCheckFailure.fromName(rvOnConditionCheckFailure).mCode);
                } else {
                    rvOnConditionCheckTail = mSegPool.chainAppendCborInteger(rvOnConditionCheckTail, DynamoNumerals.ReturnValueOnConditionCheckFailure.NONE.mCode);
                }

                // Each item's expressions are encoded with that item's own names and values, so
                // placeholders do not leak between items.
                final Map<ExpressionType, byte[]> encodedExprs = AttributeValueEncoder.encodeExpressions(conditionExpr, // condition
                        null, // key condition
                        null, // filter
                        updateExpr, // update
                        null, // projection
                        eAttrName, // exprAttrNames
                        eAttrVal); // exprAttrVals
                final byte[] condExp = encodedExprs.get(ExpressionType.Condition);
                final byte[] updateExp = encodedExprs.get(ExpressionType.Update);

                // a null placeholder keeps the expression arrays aligned with the items
                if (condExp != null) {
                    conditionExprsTail = mSegPool.chainAppendCborBytes(conditionExprsTail, condExp);
                } else {
                    conditionExprsTail = mSegPool.chainAppendCborNull(conditionExprsTail);
                }

                if (updateExp != null) {
                    updateExprsTail = mSegPool.chainAppendCborBytes(updateExprsTail, updateExp);
                } else {
                    updateExprsTail = mSegPool.chainAppendCborNull(updateExprsTail);
                }
                i++;
            }

            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity = ReturnConsumedCapacity
                    .fromName(request.getReturnConsumedCapacity());

            final DynamoNumerals.ReturnItemCollectionMetrics returnItemCollectionMetrics = ReturnItemCollectionMetrics
                    .fromName(request.getReturnItemCollectionMetrics());

            // A token is generated only when absent and is stored back in the request. invoke
            // passes the same request object to every attempt, so a retry sends the same token.
            String clientRequestToken = request.getClientRequestToken();
            if (clientRequestToken == null) {
                clientRequestToken = UUID.randomUUID().toString();
                request.setClientRequestToken(clientRequestToken);
            }            
            final byte[] kwargs = encodeItemOperationsOptionalParams(DynamoNumerals.ReturnValue.NONE.mCode,
                                                                     returnConsumedCapacity.mCode,
                                                                     returnItemCollectionMetrics.mCode,
                                                                     null, null, clientRequestToken);

            // The arrays are copied in the order the stub expects, with null in the fifth
            // position.
            tube = mStubs.transactWriteItems_N1160037738_1(mSegPool.chainCopyAndTrim(operationsHead, 0),
                    mSegPool.chainCopyAndTrim(tableNamesHead, 0), mSegPool.chainCopyAndTrim(keysHead, 0),
                    mSegPool.chainCopyAndTrim(valuesHead, 0), null, mSegPool.chainCopyAndTrim(rvOnConditionCheckHead, 0),
                    mSegPool.chainCopyAndTrim(conditionExprsHead, 0), mSegPool.chainCopyAndTrim(updateExprsHead, 0), kwargs);

            final DaxCborInputStream inputStream = tube.getInputStream();
            TransactWriteItemsResult result = null;
            // Uses the keys saved per table and per request to rebuild any returned items.
            result = DaxResponseDecoder.decodeTransactWrite(inputStream, keysPerTable, keysPerRequest, null, mAttrListCache);

            // always return consumed capacity unless NONE is explicitly specified
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(verifyBatchConsumedCapacity(result.getConsumedCapacity(), keysPerTable.keySet()));
            }

            // return an empty map when metrics were requested but none came back
            if (returnItemCollectionMetrics != DynamoNumerals.ReturnItemCollectionMetrics.NONE
                    && result.getItemCollectionMetrics() == null) {
                result.setItemCollectionMetrics(new HashMap<String, List<ItemCollectionMetrics>>());
            }
            return result;

        } catch (final Throwable t) {
            // A transaction cancellation is expanded into one reason per item, in request order.
            throw handleTransactionException(t, keysPerRequest, tube, mWriteExceptionListener);

        } finally {
            // Every head allocated above is returned on both success and failure.
            mSegPool.recycle(singleKeyHead);
            mSegPool.recycle(singleValueHead);
            mSegPool.recycle(keysHead);
            mSegPool.recycle(valuesHead);
            mSegPool.recycle(operationsHead);
            mSegPool.recycle(tableNamesHead);
            mSegPool.recycle(rvOnConditionCheckHead);
            mSegPool.recycle(updateExprsHead);
            mSegPool.recycle(conditionExprsHead);
            mTubePool.recycle(tube);
        }
    }

    @Override
    public BatchWriteItemResult batchWriteItem(final BatchWriteItemRequest request)
            throws AmazonClientException {
        // Checked once; write retries repeat only executeBatchWriteItem.
        validateRequestCredentials(request);
        return invoke(new Supplier<BatchWriteItemResult>() {
            @Override
            public BatchWriteItemResult get() {
                return executeBatchWriteItem(request);
            }
        }, mWriteRetryHandlerSupplier, mWriteExceptionListener);
    }

    /**
     * Writes a map of table name to a flat array of pairs: encoded key then encoded attributes for
     * a put, or encoded key then CBOR null for a delete. Because null entries are skipped, each
     * array header is reserved first and patched once the real pair count is known. Limits,
     * duplicate keys and empty input are checked while encoding.
     */
    BatchWriteItemResult executeBatchWriteItem(final BatchWriteItemRequest request)
            throws AmazonClientException {

            Segment requestHead, requestTail;
            requestHead = requestTail = mSegPool.alloc();
            final Segment keyHead = mSegPool.alloc(), valueHead = mSegPool.alloc(); 
            ClientTube tube = null;
            final Map<String, List<AttributeDefinition>> keysPerTable
                = new HashMap<String, List<AttributeDefinition>>();
            final TreeSet<byte[]> keySet = new TreeSet<byte[]>(UnsignedComparator.INSTANCE);
        try {
            // A null request map is rejected with a validation-style message; handleException
            // turns it into a validation exception.
            if (request.getRequestItems() == null) {
                throw new IllegalArgumentException(
                        "1 validation error detected: Value '" +  request.getRequestItems()
                        + "' at 'requestItems' failed to satisfy constraint: " 
                        + "Member must have length greater than or equal to 1");
            }
            // Tables whose lists are null or empty are dropped. If every table is dropped, the
            // total stays 0 and the request is rejected after the loop.
            Map<String, List<WriteRequest>> requestByTable = 
                    new HashMap<String, List<WriteRequest>>();
            
            for (Map.Entry<String, List<WriteRequest>> requestEntry : 
                request.getRequestItems().entrySet()) {
                if (!CollectionUtils.isNullOrEmpty(requestEntry.getValue())) {
                    requestByTable.put(requestEntry.getKey(), requestEntry.getValue());
                }
            }

            // map of table name -> requests
            requestTail = mSegPool.chainAppendCborMapPrefix(requestTail, requestByTable.size());
            // Running total across tables, counting whole list sizes. For example, 20 requests for
            // one table and 6 for the next give 26, which fails while the second table is handled.
            int totalRequests = 0;
            for (final Entry<String, List<WriteRequest>> requestEntry : requestByTable.entrySet()) {
                final String tableName = requestEntry.getKey();
                RequestValidator.validateTableName(tableName);
                final List<WriteRequest> writeRequests = requestEntry.getValue();
                totalRequests += writeRequests.size();
                if (totalRequests > MAX_WRITE_BATCH_SIZE) {
                    throw new IllegalArgumentException(
                            "Batch size should be less than " + MAX_WRITE_BATCH_SIZE);
                }
	        	List<AttributeDefinition> tableKeys = mKeyCache.get(tableName);
	        	keysPerTable.put(tableName, tableKeys);
	        	// Duplicate detection is per table, so the set is emptied for each table.
	        	keySet.clear();
                requestTail = mSegPool.chainAppendCborString(requestTail, tableName);
        
                // optimistically reserve room for the array header and fill it in place
                int maxSizeHeaderLen = Encoder.calculateCborFieldSize((writeRequests.size() - Collections.frequency(writeRequests, null))*2);
                // chainRequire returns a segment with room for the header, so the reserved bytes
                // lie in one segment that is remembered and patched later.
                requestTail = mSegPool.chainRequire(requestTail, maxSizeHeaderLen);
                requestTail.mEnd += maxSizeHeaderLen;
                final Segment itemArrayStartSegment = requestTail;
                final int itemArrayStartOffset = requestTail.mEnd;
                int requestItemCount = 0;
                
                boolean isEmpty = true;
                for (final WriteRequest writeRequest : writeRequests) {
                    // Null entries add nothing to the array and do not count as content for the
                    // emptiness check.
                    if (writeRequest == null) continue;
                    isEmpty = false;
                    RequestValidator.validate(writeRequest);
                    if (writeRequest.getPutRequest() != null) {
                    	PutRequest putRequest = writeRequest.getPutRequest();
                        final Map<String, AttributeValue> attributes = putRequest.getItem();
                    	// The put item is validated before any key or value bytes are produced.
                    	RequestValidator.validateBatchWriteItem(attributes);
                        AttributeValueEncoder.encodeKey(mSegPool, keyHead, attributes, tableKeys);
                        // The offset marks where the attribute encoding starts in valueHead; the
                        // copy begins there.
                        int offset = AttributeValueEncoder.encodeAttributes(attributes, 
                            tableKeys, mAttrListIdCache, mSegPool, valueHead);
                        byte[] key = mSegPool.chainCopyAndTrim(keyHead, 0);
                        // The same key twice in one table's list, as a put or a delete, throws.
                        if (!keySet.add(key)) {
                            throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                        }
                        requestTail = mSegPool.chainAppendCborBytes(requestTail, key);
                        requestTail = mSegPool.chainAppendCborBytes(requestTail, mSegPool.chainCopyAndTrim(valueHead, offset));
                        requestItemCount++;
                        
                    } else if (writeRequest.getDeleteRequest() != null) {
                    	final DeleteRequest deleteRequest = 
                    			writeRequest.getDeleteRequest();
                        final Map<String, AttributeValue> keys = 
                        	deleteRequest.getKey();
                        AttributeValueEncoder.encodeKey(mSegPool, keyHead, keys, tableKeys);
                        byte[] key = mSegPool.chainCopyAndTrim(keyHead, 0);
                        if (!keySet.add(key)) {
                            throw new IllegalArgumentException("Provided list of item keys contains duplicates");
                        }
                        requestTail = mSegPool.chainAppendCborBytes(requestTail, key);
                        // The delete's value slot, so that each request still adds two elements.
                        requestTail = mSegPool.chainAppend(requestTail, (byte) 0xF6); // CBOR null
                        requestItemCount++;
                    }
                }
                
                // A list made only of nulls is rejected with the table name and the list in the
                // message.
                if (isEmpty) {
                    throw ExceptionTranslator.createValidationException(
                            "1 validation error detected: Value '{" + tableName + "=" + writeRequests + "}' "
                            + "at 'requestItems' failed to satisfy constraint: Map value must satisfy constraint: "
                            + "[Member must have length less than or equal to " + MAX_WRITE_BATCH_SIZE + ", "
                            + "Member must have length greater than or equal to 1");
                }
                
                // Fills the reserved header with the real element count, two per encoded request.
                // For example, 2 puts and 1 delete give 6.
                Encoder.prependCborTypePrefix(itemArrayStartSegment.mBytes, itemArrayStartOffset, 128, requestItemCount*2);
            }
            
            // Reached when every table list was dropped as null or empty.
            if (totalRequests == 0) {
                throw new IllegalArgumentException("1 validation error detected: Value '" 
                        + requestByTable + "' at 'requestItems' failed to satisfy constraint: " 
                        + "Member must have length greater than or equal to 1");
            }
            
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());

            final DynamoNumerals.ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());

            // Batch writes never return item values, so the return-value code is fixed at NONE.
            final byte[] optional = encodeItemOperationsOptionalParams(DynamoNumerals.ReturnValue.NONE.mCode,
                                                                       returnConsumedCapacity.mCode,
                                                                       returnItemCollectionMetrics.mCode, null, null);

            tube = mStubs.batchWriteItem_116217951_1(mSegPool.chainCopyAndTrim(requestHead, 0), optional);
            final DaxCborInputStream inputStream = tube.getInputStream();

            // Decode result into an instance of BatchWriteItemResult.
            final BatchWriteItemResult result = AttributeValueDecoder.decodeBatchWrite(inputStream, keysPerTable, mAttrListCache);
            
            // if consumed capacity is desired, either provided or synthesized
            // values are always included in the result
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                // Tables that had requests but no capacity entry get a zero entry.
                result.setConsumedCapacity(verifyBatchConsumedCapacity(
                        result.getConsumedCapacity(), requestByTable.keySet()));
            }

            // return an empty map when metrics were requested but none came back
            if (returnItemCollectionMetrics != DynamoNumerals.ReturnItemCollectionMetrics.NONE &&
                result.getItemCollectionMetrics() == null) {
                result.setItemCollectionMetrics(new HashMap<String, List<ItemCollectionMetrics>>());
            }
            return result;
        } catch (final Throwable t) {
            throw handleException(t, tube, mWriteExceptionListener);
        } finally {
            // The scratch segments, the request chain and the tube are returned on both success
            // and failure.
            mSegPool.recycle(keyHead);
            mSegPool.recycle(valueHead);
            mSegPool.recycle(requestHead);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public BatchWriteItemResult batchWriteItem(
            final Map<String, List<WriteRequest>> request)
            throws AmazonClientException {
        return batchWriteItem(new BatchWriteItemRequest(request));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public DeleteItemResult deleteItem(final DeleteItemRequest request)
            throws AmazonClientException {
        // Checked once; write retries repeat only executeDeleteItem.
        validateRequestCredentials(request);
        return invoke(new Supplier<DeleteItemResult>() {
            @Override
            public DeleteItemResult get() {
                return executeDeleteItem(request);
            }
        }, mWriteRetryHandlerSupplier, mWriteExceptionListener);
    }

    /**
     * Encodes the validated key, sends it with optional return and condition settings, and decodes
     * a reply map keyed by response parameter. When attributes come back, the request's key values
     * are written into them.
     */
    DeleteItemResult executeDeleteItem(final DeleteItemRequest request)
            throws AmazonClientException {
        
        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(request.getConditionExpression(), 
                                            null, // update
                                            null, // projection
                                            null, // filter
                                            null, // keyCondition
                                            request.getConditionalOperator(), // conditionalOperator
                                            request.getExpected(), // expected
                                            null, // attributeUpdates
                                            null, // attributesToGet
                                            null, // queryFilter
                                            null, // scanFilter
                                            null, // keyConditions
                                            request.getExpressionAttributeNames(), // exprAttrNames
                                            request.getExpressionAttributeValues()); // exprAttrValues
                
            final Segment headSegment = mSegPool.alloc();
            final String tableName = request.getTableName();
            // May call the server for the schema before any encoding starts.
            final List<AttributeDefinition> keys = mKeyCache.get(tableName);
            ClientTube tube = null;
            DynamoDBExpressionInfo exp = null;
        try {
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, headSegment, request.getKey(), keys);
            DynamoNumerals.ReturnValue.fromName(request.getReturnValues());

            // V1 Expected and ConditionalOperator settings become a condition expression, so only
            // one form is sent.
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);    
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }
            final DynamoNumerals.ReturnValue returnValue =
                    DynamoNumerals.ReturnValue.fromName(request.getReturnValues());
            
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            
            final DynamoNumerals.ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());
            
            // Only a condition expression can be sent for a delete; the update slot is null.
            final byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode, returnConsumedCapacity.mCode,
                            returnItemCollectionMetrics.mCode,
                            AttributeValueEncoder.encodeConditionalExp(exp), null);
            
            tube = mStubs.deleteItem_1013539361_1(Encoder.encodeUtf8(tableName), mSegPool.chainCopyAndTrim(headSegment, 0), optional);
            final DaxCborInputStream input = tube.getInputStream();

            final DeleteItemResult result = new DeleteItemResult();
            final Map<DaxResponseParam, Object> response = DaxResponseDecoder.decodeResponse(input, mAttrListCache, keys);
            final Map<String, AttributeValue> item = (Map<String, AttributeValue>) response.get(DaxResponseParam.Attributes);
            final ConsumedCapacity consumedCapacity = (ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity);
            
            // Unless NONE was requested, a missing capacity becomes a zero entry for this table.
            if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                // always return consumed capacity unless NONE is explicitly specified
                if (null == consumedCapacity) {
                    result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(tableName));
                } else {
                    result.setConsumedCapacity(consumedCapacity);
                }
            }
            
            if (returnItemCollectionMetrics != DynamoNumerals.ReturnItemCollectionMetrics.NONE) {
                final ItemCollectionMetrics itemCollectionMetrics = (ItemCollectionMetrics) response.get(DaxResponseParam.ItemCollectionMetrics);
                // only set the item metrics if present
                if (null != itemCollectionMetrics) {
                    result.setItemCollectionMetrics(itemCollectionMetrics);
                }
            }
            
            if (item != null) {
                // When the request key has as many attributes as the table key, it is merged
                // whole. Otherwise each table key attribute is copied by name from the request
                // key.
                if (keys.size() == request.getKey().size()) {
                    // optimize for the typical case
                    item.putAll(request.getKey());
                } else {
                    // put the keys back into the response as attribute values
                    for (final AttributeDefinition key : keys) {
                        final String keyName = key.getAttributeName();
                        item.put(keyName, request.getKey().get(keyName));
                    }
                }
                result.setAttributes(item);
            }
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mWriteExceptionListener);
        } finally {
            mSegPool.chainRecycle(headSegment);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public DeleteItemResult deleteItem(final String table,
            final Map<String, AttributeValue> key) throws AmazonClientException {
        return deleteItem(new DeleteItemRequest(table, key));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public DeleteItemResult deleteItem(final String table,
            final Map<String, AttributeValue> key, final String returnValues)
            throws AmazonClientException {
        return deleteItem(new DeleteItemRequest(table, key, returnValues));
    }
    
    @Override
    public UpdateItemResult updateItem(final UpdateItemRequest request)
            throws AmazonClientException { 
        // Checked once; write retries repeat only executeUpdateItem.
        validateRequestCredentials(request);
        return invoke(new Supplier<UpdateItemResult>() {
            @Override
            public UpdateItemResult get() {
                return executeUpdateItem(request);
            }
        }, mWriteRetryHandlerSupplier, mWriteExceptionListener);
    }

    /**
     * Turns V1 AttributeUpdates and Expected into update and condition expressions, encodes them
     * together with the key, and decodes the reply through decodeUpdateItemResult. Unless NONE was
     * requested, a missing capacity becomes a zero entry for the table.
     */
    UpdateItemResult executeUpdateItem(final UpdateItemRequest request)
            throws AmazonClientException {
        
        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(request.getConditionExpression(), 
                                            request.getUpdateExpression(), // update 
                                            null, // projection 
                                            null, // filter 
                                            null, // keyCondition 
                                            request.getConditionalOperator(), // conditionalOperator 
                                            request.getExpected(), // expected 
                                            request.getAttributeUpdates(), // attributeUpdates
                                            null, // attributesToGet 
                                            null, // queryFilter 
                                            null, // scanFilter 
                                            null, // keyConditions 
                                            request.getExpressionAttributeNames(), // exprAttrNames 
                                            request.getExpressionAttributeValues()); // exprAttrValues 

        // The conversion runs before the try, so exceptions from it do not pass through
        // handleException here.
        DynamoDBExpressionInfo exp = null;
        if (DynamoDBV1Converter.isV1Request(request)) {
            exp = DynamoDBV1Converter.convertV1RequestToV2(request);    
        } else {
            exp = new DynamoDBExpressionInfo(request);
        } 
        
        final Segment keyHeadSeg = mSegPool.alloc();
        final String tableName = request.getTableName();
        ClientTube tube = null; 
        try {
            final List<AttributeDefinition> keys = mKeyCache.get(tableName);
            AttributeValueEncoder.validateAndEncodeKey(mSegPool, keyHeadSeg, request.getKey(), keys);
            
            // Both expressions are encoded in one call so that they share the same names and
            // values; a type that is not present is missing from the map and reads as null.
            final Map<ExpressionType, byte[]> encodedExprs = 
                 AttributeValueEncoder.encodeExpressions(exp.getConditionExpression(), // condition 
                                                         null, // key condition 
                                                         null, // filter 
                                                         exp.getUpdateExpression(), // update 
                                                         null, // projection 
                                                         exp.getExpressionAttributeNames(), // exprAttrNames 
                                                         exp.getExpressionAttributeValues()); // exprAttrVals 
            final byte[] condExp = encodedExprs.get(ExpressionType.Condition);
            final byte[] updateExp = encodedExprs.get(ExpressionType.Update);

            final DynamoNumerals.ReturnValue returnValue =
                    DynamoNumerals.ReturnValue.fromName(request.getReturnValues());
            
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());
            
            final DynamoNumerals.ReturnItemCollectionMetrics returnItemCollectionMetrics =
                    ReturnItemCollectionMetrics.fromName(request.getReturnItemCollectionMetrics());
                
            final byte[] optional = encodeItemOperationsOptionalParams(returnValue.mCode,
                                                                       returnConsumedCapacity.mCode,
                                                                       returnItemCollectionMetrics.mCode,
                                                                       condExp, updateExp);
            
            // Only the table name and the key are positional; both expressions travel in the
            // optional block.
            tube = mStubs.updateItem_1425579023_1(Encoder.encodeUtf8(tableName),
                                   mSegPool.chainCopyAndTrim(keyHeadSeg, 0),
                                   optional);
            
            // decode the payload and handle values
            final DaxCborInputStream input = tube.getInputStream();
            final UpdateItemResult result = DaxResponseDecoder.decodeUpdateItemResult(input, mAttrListCache, keys, request);
            
            // always return consumed capacity unless NONE is explicitly specified
            if (null == result.getConsumedCapacity()
                    && returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            }
            
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mWriteExceptionListener);
        } finally { 
            mSegPool.chainRecycle(keyHeadSeg); 
            mTubePool.recycle(tube);
        }
    } 

    /**
     * Same as the full form without a client request token.
     */
    private byte[] encodeItemOperationsOptionalParams(int returnValue,
                                                      int returnConsumedCapacity,
                                                      int returnItemCollectionMetrics,
                                                      byte[] conditionsExpression, byte[] updateExpression)
            throws IOException {
        return encodeItemOperationsOptionalParams(returnValue, returnConsumedCapacity, returnItemCollectionMetrics,
                    conditionsExpression, updateExpression, null);
    }


    /**
     * Adds only options that differ from their defaults: NONE codes and null expressions or token
     * are left out. For example, returnValue NONE, capacity TOTAL and no expressions give a
     * one-entry map. The map is then encoded with the shared segment pool.
     */
    private byte[] encodeItemOperationsOptionalParams(int returnValue,
            int returnConsumedCapacity,
            int returnItemCollectionMetrics,
            byte[] conditionsExpression, byte[] updateExpression, String clientRequestToken)
            throws IOException {
        final EnumMap<DaxDataRequestParam, Object> optionalArgs =
                new EnumMap<DaxDataRequestParam, Object>(DaxDataRequestParam.class);

        if (returnValue != DynamoNumerals.ReturnValue.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnValues, returnValue);
        }
        if (returnConsumedCapacity != DynamoNumerals.ReturnConsumedCapacity.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity);
        }
        if (returnItemCollectionMetrics != DynamoNumerals.ReturnItemCollectionMetrics.NONE.mCode) {
            optionalArgs.put(DaxDataRequestParam.ReturnItemCollectionMetrics, returnItemCollectionMetrics);
        }
        if (conditionsExpression != null) {
            optionalArgs.put(DaxDataRequestParam.ConditionExpression, conditionsExpression);
        }
        if (updateExpression != null) {
            optionalArgs.put(DaxDataRequestParam.UpdateExpression, updateExpression);
        }
        if (clientRequestToken != null) {
            optionalArgs.put(DaxDataRequestParam.ClientRequestToken, clientRequestToken);
        }

        return DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public UpdateItemResult updateItem(final String table,
            final Map<String, AttributeValue> key,
            final Map<String, AttributeValueUpdate> attributeUpdates)
            throws AmazonClientException {
        // Builds a request with attribute updates, which executeUpdateItem converts to an update
        // expression.
        return updateItem(new UpdateItemRequest(table, key, attributeUpdates));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public UpdateItemResult updateItem(final String table,
            final Map<String, AttributeValue> key,
            final Map<String, AttributeValueUpdate> attributeUpdates,
            final String returnValues) throws AmazonClientException {
        return updateItem(new UpdateItemRequest(table, key, attributeUpdates,
                returnValues));
    }

    @Override
    public QueryResult query(final QueryRequest request)
            throws AmazonClientException {
        // Checked once; read retries repeat only executeQuery.
        validateRequestCredentials(request);
        return invoke(new Supplier<QueryResult>() {
            @Override
            public QueryResult get() {
                return executeQuery(request);
            }
        }, mReadRetryHandlerSupplier, mReadExceptionListener);
    }

    /**
     * Validates the query, encodes its key condition, filter and projection together, encodes any
     * start key, then sends the table name, the key condition and an optional block. The reply is
     * decoded with the table keys, the index name and the projection map.
     */
    QueryResult executeQuery(final QueryRequest request)
            throws AmazonClientException {
        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(null, // condition
                                            null, // update
                                            request.getProjectionExpression(), // projection
                                            request.getFilterExpression(), // filter
                                            request.getKeyConditionExpression(), // keyCondition
                                            request.getConditionalOperator(), // conditionalOperator
                                            null, // expected
                                            null, // attributeUpdates
                                            request.getAttributesToGet(), // attributesToGet
                                            request.getQueryFilter(), // queryFilter
                                            null, // scanFilter
                                            request.getKeyConditions(), // keyConditions
                                            request.getExpressionAttributeNames(), // exprAttrNames
                                            request.getExpressionAttributeValues()); // exprAttrValues

        // Rejects Select values that conflict with a projection expression or with AttributesToGet
        // before anything is encoded.
        RequestValidator
                .checkAndThrowIfSelectIsInvalidForProjectionExpression(request.getProjectionExpression(), request.getSelect());

        RequestValidator
                .checkAndThrowIfSelectIsInvalidForAttributestoGet(request.getAttributesToGet(), request.getSelect(),
                        request.getProjectionExpression());

        DynamoDBExpressionInfo exp = null;
        if (DynamoDBV1Converter.isV1Request(request)) {
            exp = DynamoDBV1Converter.convertV1RequestToV2(request);    
        } else {
            exp = new DynamoDBExpressionInfo(request);
        }
        
        final byte[] keyConds, filter, projection;
        // An IllegalArgumentException from encoding becomes a validation exception thrown straight
        // out of this method, before the segment and the tube exist.
        try {
            final Map<ExpressionType, byte[]> exprs = 
                  AttributeValueEncoder.encodeExpressions(null, // condition 
                                                          exp.getKeyConditionExpression(), // key condition 
                                                          exp.getFilterExpression(), // filter 
                                                          null, // update 
                                                          exp.getProjectionExpression(), // projection 
                                                          exp.getExpressionAttributeNames(), // exprAttrNames 
                                                          exp.getExpressionAttributeValues()); // exprAttrVals 

            keyConds = exprs.get(ExpressionType.KeyCondition);
            filter = exprs.get(ExpressionType.Filter);
            projection = exprs.get(ExpressionType.Projection);
        } catch (final IllegalArgumentException e) {
            throw ExceptionTranslator.createValidationException(e.getMessage());
        }
        
        // Maps projected ordinals back to document paths for the decoder; it comes from the same
        // converted expression info as the projection bytes.
        final Map<Integer, DocumentPath> projOrdinals = AttributeValueEncoder.prepareProjection(exp);

        final byte[] tName = Encoder.encodeUtf8(request.getTableName());
        final String ix = request.getIndexName();
        // Null when the query targets the table itself.
        final byte[] ixName = (ix == null) ? null : Encoder.encodeUtf8(ix);
        
        final Integer limit = request.getLimit();
        RequestValidator.validateLimit(limit);
        
        Segment tail, head;
        tail = head = mSegPool.alloc();
        ClientTube tube = null;
        try {
            final List<AttributeDefinition> keys = mKeyCache.get(request.getTableName());
            byte[] startExclusiveKey = null;

            // A table query encodes the start key in table-key order. An index query uses
            // encodeCompoundKey, which takes no schema.
            if (request.getExclusiveStartKey() != null) {
                if (ixName == null) {
                    tail = AttributeValueEncoder.encodeKey(mSegPool, tail, request.getExclusiveStartKey(), keys);
                } else {
                    tail = AttributeValueEncoder.encodeCompoundKey(mSegPool, tail, request.getExclusiveStartKey());
                }
                startExclusiveKey = mSegPool.chainCopyAndTrim(head, 0);
            }

            // validateRequiredParamsForSelect rejects ALL_PROJECTED_ATTRIBUTES when no index name
            // is given.
            final int select = DynamoNumerals.SelectValue.fromName(request.getSelect()).mCode;
            validateRequiredParamsForSelect(select, ix);
            final Boolean scanFwd = request.getScanIndexForward();
            final Boolean consistentRead = request.getConsistentRead();
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());

            final EnumMap<DaxDataRequestParam, Object> optionalArgs =
                    new EnumMap<DaxDataRequestParam, Object>(DaxDataRequestParam.class);
            // Entries are put even when their value is null, and ScanIndexForward and
            // ConsistentRead are always put, so the map is never empty.
            optionalArgs.put(DaxDataRequestParam.IndexName, ixName);
            optionalArgs.put(DaxDataRequestParam.FilterExpression, filter);
            optionalArgs.put(DaxDataRequestParam.ProjectionExpression, projection);
            if (request.getSelect() != null) {
                optionalArgs.put(DaxDataRequestParam.Select, select);
            }
            optionalArgs.put(DaxDataRequestParam.ExclusiveStartKey, startExclusiveKey);
            // Always sent, even with the NONE code, unlike the item operations.
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            if (limit != null) {
                optionalArgs.put(DaxDataRequestParam.Limit, limit);
            }
            // Defaults of true for ScanIndexForward and false for ConsistentRead are sent
            // explicitly when the request leaves them null.
            optionalArgs.put(DaxDataRequestParam.ScanIndexForward, (scanFwd != null) ? scanFwd : true);
            optionalArgs.put(DaxDataRequestParam.ConsistentRead, (consistentRead != null) ? consistentRead : false);
            byte[] optional = null;
            if (optionalArgs.size() > 0) {
                optional = DaxRequestEncoder.encodeOptionalArgs(optionalArgs, mSegPool);
            }

            tube = mStubs.query_N931250863_1(tName, keyConds, optional);
            
            // decode the payload and handle values
            final DaxCborInputStream input = tube.getInputStream();
            // The request is passed too, so the decoder can read request settings while building
            // the result.
            final QueryResult result =
                    DaxResponseDecoder.decodeQueryResult(input, mAttrListCache, keys, ix, projOrdinals, request);
            
            if (null == result.getConsumedCapacity() &&
                    DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) !=
                            DynamoNumerals.ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            }
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mReadExceptionListener);
        } finally {
            mSegPool.chainRecycle(head);
            mTubePool.recycle(tube);
        }
    }
    
    /**
     * Null gives DEFAULT_ITEM_LIMIT (100); 0 or a negative value throws IllegalArgumentException;
     * any other value is returned unchanged.
     */
    private int testAndSetLimitIfAbsent(Integer limit) {
        if (null == limit) {
            return DEFAULT_ITEM_LIMIT;
        }
        if (limit < 1) {
            throw new IllegalArgumentException("Limit must be greater than or equal to 1"); 
        }
        return limit;
    }
    
    /**
     * Trimming makes a blank name count as missing: "  " trims to length 0 and throws, just as
     * null does.
     */
    private void validateRequiredParamsForSelect(int selectValueCode, String ix) {
        if (selectValueCode == DynamoNumerals.SelectValue.ALL_PROJECTED_ATTRIBUTES.mCode && 
                (null == ix || ix.trim().length() == 0)) {
            throw new IllegalArgumentException("ALL_PROJECTED_ATTRIBUTES is allowed only when"
                    + " querying an index. Index cannot be empty."); 
        }
    }

    @Override
    public ScanResult scan(final ScanRequest request)
            throws AmazonClientException {
        // Checked once; read retries repeat only executeScan.
        validateRequestCredentials(request);
        return invoke(new Supplier<ScanResult>() {
            @Override
            public ScanResult get() {
                return executeScan(request);
            }
        }, mReadRetryHandlerSupplier, mReadExceptionListener);
    }

    /**
     * Like executeQuery without a key condition: it encodes the filter and the projection, any
     * start key, and the segment settings for a parallel scan, then sends only the table name and
     * an optional block.
     */
    ScanResult executeScan(final ScanRequest request)
            throws AmazonClientException {
        RequestValidator.validateTableName(request.getTableName());
        
        RequestValidator.validateExpression(null, // condition
                                            null, // update
                                            request.getProjectionExpression(), // projection
                                            request.getFilterExpression(), // filter
                                            null, // keyCondition
                                            request.getConditionalOperator(), // conditionalOperator
                                            null, // expected
                                            null, // attributeUpdates
                                            request.getAttributesToGet(), // attributesToGet
                                            null, // queryFilter
                                            request.getScanFilter(), // scanFilter
                                            null, // keyConditions
                                            request.getExpressionAttributeNames(), // exprAttrNames
                                            request.getExpressionAttributeValues()); // exprAttrValues
        
        final byte[] filterExp, projection;
        final Map<Integer, DocumentPath> projOrdinals;
        DynamoDBExpressionInfo exp = null;
        // Here the V1 conversion is inside the try as well, so an IllegalArgumentException from it
        // also becomes a validation exception.
        try {
            if (DynamoDBV1Converter.isV1Request(request)) {
                exp = DynamoDBV1Converter.convertV1RequestToV2(request);
            } else {
                exp = new DynamoDBExpressionInfo(request);
            }

            final Map<ExpressionType, byte[]> exprs = AttributeValueEncoder.encodeExpressions(null, // condition
                    null, // key condition
                    exp.getFilterExpression(), // filter
                    null, // update
                    exp.getProjectionExpression(), // projection
                    exp.getExpressionAttributeNames(), // exprAttrNames
                    exp.getExpressionAttributeValues()); // exprAttrVals

            filterExp = exprs.get(ExpressionType.Filter);
            projection = exprs.get(ExpressionType.Projection);

            projOrdinals = AttributeValueEncoder.prepareProjection(exp);
        } catch (final IllegalArgumentException e) {
            throw ExceptionTranslator.createValidationException(e.getMessage());
        }

        final byte[] tName = Encoder.encodeUtf8(request.getTableName());
        final String ix = request.getIndexName();
        final byte[] ixName = (ix == null) ? null : Encoder.encodeUtf8(ix);
        final DynamoNumerals.SelectValue select = DynamoNumerals.SelectValue.fromName(request.getSelect());

        // Only a null index name is rejected here; an empty string passes this check.
        if (DynamoNumerals.SelectValue.ALL_PROJECTED_ATTRIBUTES.equals(select) && ix == null) {
            throw ExceptionTranslator.createValidationException("ALL_PROJECTED_ATTRIBUTES can be used only when Querying using an IndexName");
        }

        Segment tail, head;
        tail = head = mSegPool.alloc();
        ClientTube tube = null;
        try {
            final List<AttributeDefinition> keys = mKeyCache.get(request.getTableName());
            // A table scan encodes the start key in table-key order; an index scan uses the
            // compound form, which needs no schema.
            if (request.getExclusiveStartKey() != null) {
                if (ixName == null) {
                    tail = AttributeValueEncoder.encodeKey(mSegPool, tail, request.getExclusiveStartKey(), keys);
                } else {
                    tail = AttributeValueEncoder.encodeCompoundKey(mSegPool, tail, request.getExclusiveStartKey());
                }
            }
            
            final Integer limit = request.getLimit();
            final Boolean consistentRead = request.getConsistentRead();
            final DynamoNumerals.ReturnConsumedCapacity returnConsumedCapacity =
                    ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity());

            final EnumMap<DaxDataRequestParam, Object> optionalArgs =
                    new EnumMap<DaxDataRequestParam, Object>(DaxDataRequestParam.class);
            optionalArgs.put(DaxDataRequestParam.IndexName, ixName);
            optionalArgs.put(DaxDataRequestParam.FilterExpression, filterExp);
            optionalArgs.put(DaxDataRequestParam.ProjectionExpression, projection);
            if (request.getSelect() != null) {
                optionalArgs.put(DaxDataRequestParam.Select, select.mCode);
            }
            // Always put: without a start key, the chain is still empty and that empty copy is
            // what gets sent.
            optionalArgs.put(DaxDataRequestParam.ExclusiveStartKey, mSegPool.chainCopyAndTrim(head, 0));
            optionalArgs.put(DaxDataRequestParam.ReturnConsumedCapacity, returnConsumedCapacity.mCode);
            optionalArgs.put(DaxDataRequestParam.ConsistentRead, (consistentRead != null) ? consistentRead : false);
            if (limit != null) {
                optionalArgs.put(DaxDataRequestParam.Limit, limit);
            }
            // The segment number and total are sent only when the request sets them.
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
            // Unlike query, no positional key condition is sent; everything besides the table name
            // travels in the optional block.
            tube = mStubs.scan_N1875390620_1(tName, optional);
            // decode the payload and handle values
            final DaxCborInputStream input = tube.getInputStream();
            final ScanResult result =
                    DaxResponseDecoder.decodeScanResult(input, mAttrListCache, keys, ix, projOrdinals, request);
            
            // always return consumed capacity unless NONE is explicitly specified
            if (null == result.getConsumedCapacity() &&
                    DynamoNumerals.ReturnConsumedCapacity.fromName(request.getReturnConsumedCapacity()) !=
                            DynamoNumerals.ReturnConsumedCapacity.NONE) {
                result.setConsumedCapacity(DaxResponseDecoder.newZeroConsumedCapacity(request.getTableName()));
            }
            
            return result;
        } catch (final Throwable e) {
            throw handleException(e, tube, mReadExceptionListener);
        } finally {
            mSegPool.chainRecycle(head);
            mTubePool.recycle(tube);
        }
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ScanResult scan(final String table, final List<String> attributes)
            throws AmazonClientException {
        return scan(new ScanRequest(table).withAttributesToGet(attributes));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ScanResult scan(final String table,
            final Map<String, Condition> filter) throws AmazonClientException {
        return scan(new ScanRequest(table).withScanFilter(filter));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ScanResult scan(final String table, final List<String> attributes,
            final Map<String, Condition> filter) throws AmazonClientException {
        return scan(new ScanRequest(table).withAttributesToGet(attributes)
                .withScanFilter(filter));
    }

    @Override
    public ListTablesResult listTables(final ListTablesRequest request)
            throws AmazonClientException {
        // listTables runs once, with no retry handler.
        validateRequestCredentials(request);
        Integer limit = request.getLimit();
        if (limit == null) {
            // A missing limit is sent as 0.
            limit = 0;
        }
        final ListTablesResult result = new ListTablesResult();
        ClientTube tube = null;
        try {
            tube = mStubs.listTables_1874119219_1(request.getExclusiveStartTableName(), limit);
            final CborInputStream input = tube.getInputStream();
            // The reply is two CBOR objects read in order: the list of names, then the last
            // evaluated name. The casts assume those types.
            result.setTableNames((List<String>) input.readObject());
            result.setLastEvaluatedTableName((String) input.readObject());
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
        return result;
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ListTablesResult listTables() throws AmazonClientException {
        return listTables(new ListTablesRequest());
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ListTablesResult listTables(final String exclusiveStartTableName)
            throws AmazonClientException {
        return listTables(new ListTablesRequest(exclusiveStartTableName));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ListTablesResult listTables(final String exclusiveStartTableName,
            final Integer limit) throws AmazonClientException {
        return listTables(new ListTablesRequest(exclusiveStartTableName, limit));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ListTablesResult listTables(final Integer limit)
            throws AmazonClientException {
        return listTables(new ListTablesRequest().withLimit(limit));
    }

    /**
     * Please see the complete signature docs in the {@link AmazonDynamoDB}
     * class definition.
     */
    @Override
    public ResponseMetadata getCachedResponseMetadata(
            final AmazonWebServiceRequest request) {
        throw null;
    }
    
    /** Not currently supported */
    public AmazonDynamoDBWaiters waiters() {
        // Always throws; waiters cannot be obtained from this client.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns the KeySchema for the specified table. Keys are passed as a
     * list of objects, so we need to know what the keys are so that we can
     * pack them properly.
     */
    @Override
    public List<AttributeDefinition> defineKeySchema(final String tableName)
            throws AmazonClientException {
        // The key-cache fetcher. The reply is a CBOR map of attribute name to attribute type, read
        // pair by pair into a list that keeps the order in which the pairs arrive.
        ClientTube tube = null;
        try {
            tube = mStubs.defineKeySchema_N742646399_1(Encoder.encodeUtf8(tableName));
            final CborInputStream input = tube.getInputStream();
            final List<AttributeDefinition> schema = new ArrayList<AttributeDefinition>();
            final int pairs = input.readMapLength();
            for (int i = 0; i < pairs; i++) {
                schema.add(new AttributeDefinition((String) input.readObject(), (String) input.readObject()));
            }
            return schema;
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Converts an unordered list of attribute names and associated (ordered)
     * key names to a list id: this is done by discarding the key names from
     * the given list, followed by ID conversion as with {@link #defineAttributeListId(List)}.
     */
    @Override
    public Long defineAttributeListId(final List<String> attributeNames,
            final List<String> keyNames) throws AmazonClientException {
        // Removes the key names from the caller's list, so the argument is changed; each remove
        // drops only the first match. The remaining names are then converted by the single-list
        // overload.
        for (final String k : keyNames) {
            attributeNames.remove(k);
        }
        return defineAttributeListId(attributeNames);
    }

    /**
     * Converts an unordered list of attribute names to a list id obtained
     * from the server.
     */
    @Override
    public Long defineAttributeListId(final List<String> attributeNames)
            throws AmazonClientException {
        // The empty list is answered locally with id 1, matching defineAttributeList, which
        // answers id 1 with an empty list.
        if (attributeNames.isEmpty()) {
            return 1L; //  List#1 is reserved for the empty list.
        }
        ClientTube tube = null;
        try {
            tube = mStubs.defineAttributeListId_N1230579644_1(attributeNames);
            final CborInputStream input = tube.getInputStream();
            return input.readLong();
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Converts the id of an attribute list into an actual list of attribute
     * names. List id 1 stands for the empty list.
     */
    @Override
    public List<String> defineAttributeList(final Long attributeListId)
            throws AmazonClientException {
        // Id 1 never reaches the server; any other id is sent and the reply is read as a list of
        // names.
        if (attributeListId==1) {
            return Collections.emptyList();
        }
        ClientTube tube = null;
        try {
            tube = mStubs.defineAttributeList_670678385_1(attributeListId);
            final CborInputStream input = tube.getInputStream();
            return (List<String>) input.readObject();
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }
    
    @Override
    public List<ServiceEndpoint> endpoints() throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.endpoints_455855874_1();
            final CborInputStream input = tube.getInputStream();
            // A count of 0 or less gives an empty list; otherwise exactly that many endpoints are
            // read in order.
            int count = input.readArrayLength();
            if (count <= 0) {
                return Collections.emptyList();
            }
            final List<ServiceEndpoint> eps = new ArrayList<ServiceEndpoint>(count);
            while (count-->0) {
                final ServiceEndpoint se = ServiceEndpoint.readFrom(input);
                eps.add(se);
            }
            return eps;
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }
    
    @Override
    public List<Integer> services() throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.services_N1016793520_1();
            final CborInputStream input = tube.getInputStream();
            // The reply is read as a single CBOR object and cast to a list of ids.
            return (List<Integer>) input.readObject();
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }
    
    @Override
    public List<Integer> methods(final int serviceId) throws AmazonClientException {
        ClientTube tube = null;
        try {
            tube = mStubs.methods_785068263_1(serviceId);
            final CborInputStream input = tube.getInputStream();
            // The reply is read as a single CBOR object and cast to a list of method ids.
            return (List<Integer>) input.readObject();
        } catch (final Throwable e) {
            throw handleException(e, tube, mNonItemExceptionListener);
        } finally {
            mTubePool.recycle(tube);
        }
    }

    /**
     * Cleans up underlying resources.
     */
    @Override
    public void shutdown() {
        // Closes the tube pool, which every operation needs, so calls made after this fail inside
        // the pool.
        mTubePool.close();
    }
    
    public void reapIdleConnections() {
        // Asks the pool to drop idle tubes; open calls are not affected by this method.
        mTubePool.reapIdleTubes();
    }

    /**
     * Converts the given TransactionException thrown from the underneath cache client to a 
     * TransactionCanceledException with "reason codes" and "reason msgs".
     */
    protected AmazonClientException handleTransactionException(final Throwable txe,
            final List<Map<String, AttributeValue>> keys, final ClientTube tube, final ExceptionListener exceptionListener) {
        // First translates the failure as usual. Only when the result is a
        // TransactionCanceledException does it build one CancellationReason per request item,
        // taking code, message and decoded item in order. It also merges the request key into each
        // non-null item. The cast assumes that the original throwable is the DAX cancellation
        // type. Any failure while building the reasons returns the translation of that failure
        // instead.
        final AmazonClientException ex = handleException(txe, tube, exceptionListener);
        if (ex instanceof TransactionCanceledException) {
            final DaxTransactionCanceledException tce = (DaxTransactionCanceledException)txe;
            try {
                final int requestLength = keys.size();
                // There must be exactly one reason code per request item. For example, 3 items
                // with 2 codes throws MalformedResultException, which the catch below then
                // translates.
                if (tce.getReasonCodes().length != requestLength) {
                    throw new MalformedResultException("Cancellation reasons must be the same length as transact write items in the request");
                }
                final List<CancellationReason> cancellationReasons = new ArrayList<CancellationReason>(requestLength);
                // The reason items form one stream holding one encoded value per request item,
                // decoded in order.
                final DaxCborInputStream reasonItemsStream = new DaxCborInputStream(tce.getReasonItems());
                for (int i = 0; i < requestLength; ++i) {
                    final Map<String, AttributeValue> item = AttributeValueDecoder.decodeValue(reasonItemsStream, mAttrListCache, null);
                    if (item != null) {
                        item.putAll(keys.get(i));
                    }
                    final CancellationReason reason = new CancellationReason()
                                                                      .withCode(tce.getReasonCodes()[i])
                                                                      .withMessage(tce.getReasonMsgs()[i])
                                                                      .withItem(item);
                    cancellationReasons.add(reason);
                }
                ((TransactionCanceledException)ex).setCancellationReasons(cancellationReasons);
            } catch (Throwable t) {
                return handleException(t, tube, exceptionListener);
            }
        }
        return ex;
    }

    /**
     * Converts the given exception thrown from the underneath cache layer to an
     * appropriate AmazonClientException.
     */
    protected AmazonClientException handleException(final Throwable e, final ClientTube tube, final ExceptionListener exceptionListener) {
        // Rethrows e so that the catch clauses sort it by type; Java requires a subclass clause to
        // come before its superclass. Service exceptions are translated without resetting the
        // tube. Every other kind resets the tube, except pool timeouts under a standard route
        // manager listener.
        try {
            throw e;
        } catch (final DaxServiceException dce) {
            return ExceptionTranslator.translateException(dce);
        } catch (final AmazonClientException de) {
            // Already the right type, so it is returned unchanged after the reset.
            mTubePool.reset(tube);
            return de;
        } catch (final IllegalArgumentException iae) {
            mTubePool.reset(tube);
            // Client-side argument errors are reported as validation exceptions carrying the
            // original message.
            return ExceptionTranslator.createValidationException(iae.getMessage());
        } catch (final IOException ioe) {
            // With a standard route manager listener, pool timeouts skip the tube reset
            // and the listener notification; all other I/O failures are reported.
            final boolean shouldSkipResetAndListener =
                    (exceptionListener != null) && (exceptionListener.isStandardRouteManagerType())
                            && (isPoolTimeout(ioe));

            if (!shouldSkipResetAndListener) {
                mTubePool.reset(tube);

                if (exceptionListener != null) {
                    exceptionListener.onIoException(ioe);
                }
            }
            // Every I/O failure, skipped or not, is wrapped in the same way.
            return new AmazonClientException(ioe);
        } catch (final Exception ex) {
            mTubePool.reset(tube);
            // Covers remaining checked and runtime exceptions, such as a failed cast or an
            // out-of-range parameter id.
            return new AmazonClientException(ex);
        } catch (final Throwable t) {
            mTubePool.reset(tube);
            // Errors and other non-Exception throwables are thrown again unchanged after the
            // reset; the return only satisfies the compiler.
            castAndThrow(t);
            return null; // unreachable
        }
    }

    /**
     * True only for a ConnectException whose message starts with "Timeout". For example, a message
     * "Timeout while waiting" matches, while "Connection refused", a null message or any other
     * IOException does not.
     */
    private static boolean isPoolTimeout(final IOException ioe) {
        return ((ioe != null) && (ioe instanceof ConnectException)
                && (ioe.getMessage() != null) && (ioe.getMessage().startsWith("Timeout")));
    }

    // just a convenience to avoid having to declare methods as throwing a Throwable
    private <E extends Throwable> void castAndThrow(final Throwable e) throws E {
        // The cast is unchecked and erased, so any throwable can be thrown from a method that
        // declares none.
        throw (E)e;
    }
    
    /**
     * Makes sure that every table in tables has a capacity entry. A null list is replaced by a new
     * one, and a table with no entry gets one with 0.0 units. For example, tables {A, B} with only
     * an entry for A gain a zero entry for B. Null entries in the list are skipped and left in
     * place, and a non-null list is changed in place.
     */
    private List<ConsumedCapacity> verifyBatchConsumedCapacity(List<ConsumedCapacity> consumedCapacityByTable,
            Set<String> tables) {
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
                consumedCapacity.setCapacityUnits(0.0d);
                consumedCapacityByTable.add(consumedCapacity);
            }
        }
        return consumedCapacityByTable;
    }
    
    /**
     * Accepts ASCII letters, digits, '_', '.' and '-'; every other char, including any non-ASCII
     * letter, is rejected.
     */
    private static boolean isValid(final char ch) {
        if ((ch >= 'A' && ch <= 'Z') 
            || (ch >= 'a' && ch <= 'z')
            || (ch >= '0' && ch <= '9')
            || ch == '_'
            || ch == '.'
            || ch == '-'
            ) {
            return true;
        }
        return false;
    }
    
    /**
     * Trims the name first, so its length is measured without surrounding spaces: " ab " becomes
     * "ab" with length 2 and fails. Null, names shorter than 3 or longer than 255 characters, and
     * any char rejected by isValid all give the same validation exception.
     */
    private static void validateTableName(String tableName) {
        final String VALIDATION_ERROR = "Invalid table/index name.  Table/index names must be between 3 " +
                "and 255 characters long, and may contain only the characters a-z, A-Z, 0-9, '_', '-', and '.'";
        
        if (tableName == null) {
            throw ExceptionTranslator.createValidationException(VALIDATION_ERROR);
        }
        
        tableName = tableName.trim();
        final int sz = tableName.length();
        
        // Table name/index name must be between 3 and 255 characters long
        if (sz >= 3 && sz <= 255) {
            for (int i = 0; i < sz; i++) {
                if (!isValid(tableName.charAt(i))) {
                    // Table/index names can contain all characters (upper and lower case), digits (0 through 9), dashes(-), underscores (_), and periods (.)
                    throw ExceptionTranslator.createValidationException(VALIDATION_ERROR);
                }
            }
        } else {
            throw ExceptionTranslator.createValidationException(VALIDATION_ERROR);
        }
    }

    /**
     * Look for the client version property.
     *
     * @return The client version, or CLIENT_VERSION_UNKNOWN if it could not be found
     */
    private static String readClientVersion() {
        // First looks for a "version" property in client.properties next to this class. A missing
        // resource makes load fail, and that failure is ignored. It then falls back to the
        // package's implementation version, and finally to CLIENT_VERSION_UNKNOWN.
        String version = null;
        try {
            final InputStream in = DaxClient.class.getResourceAsStream("client.properties");
            final Properties props = new Properties();
            props.load(in);
            in.close();
            version = props.getProperty("version");
            if (version != null)
                return version;
        } catch (final Throwable e) {
            // ignore
        }
        
        try {
            version = DaxClient.class.getPackage().getImplementationVersion();
            return version == null ? CLIENT_VERSION_UNKNOWN : version;
        } catch (final Throwable t) {
            // ignore
            return CLIENT_VERSION_UNKNOWN;
        }
    }

    /**
     * Check if the provided request has a RequestCredentialsProvider or RequestCredentials, and throws an exception
     */
    private void validateRequestCredentials(final AmazonWebServiceRequest request) {
        // Requests are signed only with the provider given to the stubs, so any per-request
        // provider or credentials cause this exception instead of being used.
        if ((request.getRequestCredentialsProvider() != null) || (request.getRequestCredentials() != null)) {
            throw new AmazonClientException("DAX does not support overriding the AWSCredentialsProvider on individual requests (e.g., by calling setRequestCredentialsProvider).");
        }
    }

    /**
     * Creates builder with cluster endpoints, TLS configuration, timeout
     * configuration, retry configuration and region.
     */
    public static Builder builder(final ClientConfig config) {
        // The returned builder is already filled from config; its setters can still override any
        // of the values.
        return new Builder(config);
    }

    /**
     * Holds the settings for one client and its socket pool. The tube TTL defaults to one minute
     * and TLS is off; the other numbers default to 0 until set from the config or by a setter.
     */
    public static final class Builder {
        private String region;
        private AWSCredentialsProvider credentialsProvider;
        private int readRetries;
        private int writeRetries;
        private BackoffStrategy backoffStrategy;
        private String hostname;
        private int port;
        private long tubeTtlMs = TimeUnit.MINUTES.toMillis(1L);
        private int minIdleConnectionSize;
        private int requestTimeoutMs;
        private int maxPendingConnectsPerHost;
        private int connectTimeoutMs;
        private long threadKeepAliveNs;
        private boolean useSSL = false;

        /**
         * Host and port are copied only when the config lists exactly one endpoint; otherwise they
         * stay null and 0 and must be set with withHostname and withPort before build. Timeouts in
         * the config are nanoseconds and are converted to milliseconds, then cast to int.
         */
        private Builder(final ClientConfig config) {
            if (config.getHostPorts() != null && config.getHostPorts().length == 1) {
                withHostname(config.getHostPorts()[0].host());
                withPort(config.getHostPorts()[0].port());
            }
            withRegion(config.getRegion());
            withCredentialsProvider(config.getCredentialsProvider());
            withReadRetries(config.getReadRetries());
            withWriteRetries(config.getWriteRetries());
            withRequestTimeoutMs((int) TimeUnit.NANOSECONDS.toMillis(config.getRequestTimeout()));
            withConnectTimeoutMs((int) TimeUnit.NANOSECONDS.toMillis(config.getConnectTimeout()));
            withMaxPendingConnectsPerHost(config.getMaxPendingConnectsPerHost());
            withMinIdleConnectionSize(config.getMinIdleConnectionSize());
            withThreadKeepAliveNs(config.getThreadKeepAlive());
            withSSL(config.isEncrypted());
        }

        public DaxClient build() {
            final DaxConnectorBase connector;
            // Shared base for both connector types, using the connect timeout and the thread
            // keep-alive.
            final Connector baseConnector = new Connector(connectTimeoutMs, threadKeepAliveNs);
            // The TLS connector also takes the JVM's default HTTPS hostname verifier.
            if (useSSL) {
                connector = new DaxTlsConnector(baseConnector, requestTimeoutMs, maxPendingConnectsPerHost, getUserAgent(),
                        connectTimeoutMs, null, tubeTtlMs, HttpsURLConnection.getDefaultHostnameVerifier());
            } else {
                connector = new DaxConnector(baseConnector, requestTimeoutMs, maxPendingConnectsPerHost, getUserAgent(),
                        connectTimeoutMs, null, tubeTtlMs);
            }

            // The pool connects only to the single host and port held by the builder.
            final TubePool tubePool =
                new SocketTubePool(new InetSocketAddress(hostname, port), SessionVersion.create(),
                        connector, null, connectTimeoutMs,
                        null, minIdleConnectionSize);
            // No exception listener is attached, and a null backoff strategy becomes
            // DaxBackoffStrategy in the constructor.
            return new DaxClient(tubePool, region, credentialsProvider, null, readRetries, writeRetries, backoffStrategy);
        }

        public Builder withRegion(final String region) {
            this.region = region;
            return this;
        }

        public Builder withCredentialsProvider(final AWSCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        public Builder withReadRetries(final int readRetries) {
            this.readRetries = readRetries;
            return this;
        }

        public Builder withWriteRetries(final int writeRetries) {
            this.writeRetries = writeRetries;
            return this;
        }

        public Builder withBackoffStrategy(final BackoffStrategy backoffStrategy) {
            this.backoffStrategy = backoffStrategy;
            return this;
        }

        public Builder withHostname(final String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder withPort(final int port) {
            this.port = port;
            return this;
        }

        /**
         * Used only when build creates the connector, so it must be set before build is called.
         */
        public Builder withTubeTtlMs(final long tubeTtlMs) {
            this.tubeTtlMs = tubeTtlMs;
            return this;
        }

        public Builder withMinIdleConnectionSize(final int minIdleConnectionSize) {
            this.minIdleConnectionSize = minIdleConnectionSize;
            return this;
        }

        public Builder withRequestTimeoutMs(final int requestTimeoutMs) {
            this.requestTimeoutMs = requestTimeoutMs;
            return this;
        }

        public Builder withMaxPendingConnectsPerHost(final int maxPendingConnectsPerHost) {
            this.maxPendingConnectsPerHost = maxPendingConnectsPerHost;
            return this;
        }

        public Builder withConnectTimeoutMs(final int connectionTimeoutMs) {
            this.connectTimeoutMs = connectionTimeoutMs;
            return this;
        }

        public Builder withThreadKeepAliveNs(final long threadKeepAliveNs) {
            this.threadKeepAliveNs = threadKeepAliveNs;
            return this;
        }

        /**
         * Chooses the TLS connector in build when true.
         */
        public Builder withSSL(final boolean useSSL) {
            this.useSSL = useSSL;
            return this;
        }
    }
}
