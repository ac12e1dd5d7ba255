/*
 * Turns the CBOR replies of the item operations into SDK result objects. decodeResponse reads a
 * null-or-map reply, keyed by DaxResponseParam ordinals, into an EnumMap. The update, query and
 * scan decoders then cast its entries into their results. The transactional decoders read their
 * maps straight into results. Items and keys go through AttributeValueDecoder with the caller's
 * attribute-list cache and key definitions, while capacities and collection metrics are read here.
 * Where a reply holds whole items without their key, the key is copied in from the request.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.generated.DaxClientStubs.Constants.DaxResponseParam;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.ItemCollectionMetrics;
import com.amazonaws.services.dynamodbv2.model.ItemResponse;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.TransactGetItemsResult;
import com.amazonaws.services.dynamodbv2.model.TransactWriteItemsResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the replies of the item operations. A reply is null or a map, of definite or indefinite
 * length, from the DaxResponseParam ordinal to its value; keys a reply does not use are skipped.
 */
public final class DaxResponseDecoder {
    /**
     * values() builds a new array on each call, so it is read once; an ordinal read from the reply
     * indexes it directly.
     */
    private static final DaxResponseParam[] PARAMS = DaxResponseParam.values();

    private DaxResponseDecoder() {
    }

    public static ConsumedCapacity newZeroConsumedCapacity(final String tableName) {
        // The read and write capacity units are left unset; only the total is given, as 0.0.
        return new ConsumedCapacity().withTableName(tableName).withCapacityUnits(0.0d);
    }

    /**
     * A map from the member names (TableName, CapacityUnits, ReadCapacityUnits,
     * WriteCapacityUnits) to their values.
     */
    public static ConsumedCapacity decodeConsumedCapacity(final DaxCborInputStream input) throws IOException {
        final ConsumedCapacity capacity = new ConsumedCapacity();
        // i-- passes the count before this entry, so a map of length 2 runs the body for i = 2 and
        // i = 1.
        int i = input.streamMapLength();
        while (input.itemsRemaining(i--)) {
            // Keys are member names here, not ordinals; an unknown name's value is skipped so the
            // next key is read at the right place.
            switch ((String) input.readObject()) {
            case "TableName": capacity.setTableName((String) input.readObject()); break;
            case "CapacityUnits": capacity.setCapacityUnits(input.readDouble()); break;
            case "ReadCapacityUnits": capacity.setReadCapacityUnits(input.readDouble()); break;
            case "WriteCapacityUnits": capacity.setWriteCapacityUnits(input.readDouble()); break;
            default: input.skipObject();
            }
        }
        return capacity;
    }

    /**
     * An array of the hash key's value and the size range [low, high] in GB of the item
     * collection.
     */
    public static ItemCollectionMetrics decodeItemCollectionMetrics(final DaxCborInputStream input,
            final List<AttributeDefinition> keys) throws IOException {
        // The outer array's length is not used: its elements are always read as the key, then the
        // range array.
        input.readArrayLength();
        final Map<String, AttributeValue> key = new HashMap<>();
        AttributeValueDecoder.decodeNamedItem(input, keys, key);
        final List<Double> range = new ArrayList<>(2);
        // Reads as many doubles as the inner array holds, normally two: the low and high
        // estimates.
        for (int n = input.readArrayLength(); n > 0; n--) {
            range.add(input.readDouble());
        }
        return new ItemCollectionMetrics().withItemCollectionKey(key).withSizeEstimateRangeGB(range);
    }

    /**
     * The reply of putItem and deleteItem. Attributes holds the item without its key, or null.
     */
    public static Map<DaxResponseParam, Object> decodeResponse(final DaxCborInputStream input,
            final SimpleCache<Long, List<String>> attrListCache, final List<AttributeDefinition> keys)
            throws IOException {
        // Without an index name or projection, LastEvaluatedKey is read as a table key and items
        // without ordinals.
        return decodeResponse(input, attrListCache, keys, null, null);
    }

    /**
     * Items are read with the projection's ordinals when there is one. LastEvaluatedKey is a
     * table key, or a compound key when an index was read.
     */
    private static Map<DaxResponseParam, Object> decodeResponse(final DaxCborInputStream input,
            final SimpleCache<Long, List<String>> attrListCache, final List<AttributeDefinition> keys,
            final String indexName, final Map<Integer, DocumentPath> projOrdinals) throws IOException {
        final Map<DaxResponseParam, Object> response = new EnumMap<>(DaxResponseParam.class);
        // A null reply gives an empty map, so every field of the built result stays null.
        if (input.tryReadNull()) {
            return response;
        }
        int i = input.streamMapLength();
        while (input.itemsRemaining(i--)) {
            // The entry's key is the ordinal of its DaxResponseParam, not a name.
            final DaxResponseParam param = PARAMS[input.readInt()];
            switch (param) {
            case Attributes:
                // No projection is passed: Attributes is a plain item, or null.
                response.put(param, AttributeValueDecoder.decodeValue(input, attrListCache, null));
                break;
            case ConsumedCapacity:
                response.put(param, decodeConsumedCapacity(input));
                break;
            case ItemCollectionMetrics:
                response.put(param, decodeItemCollectionMetrics(input, keys));
                break;
            case Items: {
                final List<Map<String, AttributeValue>> items = new ArrayList<>();
                // The key definitions and projection ordinals are passed on so each item can be
                // rebuilt with its attribute names.
                AttributeValueDecoder.decodeItems(input, keys, attrListCache, projOrdinals, items);
                response.put(param, items);
                break;
            }
            case Count:
            case ScannedCount:
                response.put(param, input.readInt());
                break;
            case LastEvaluatedKey: {
                final Map<String, AttributeValue> key = new HashMap<>();
                // Without an index the key follows the table's key definitions; with one, the
                // compound key carries its names itself.
                if (indexName == null) {
                    AttributeValueDecoder.decodeKey(input, keys, key);
                } else {
                    AttributeValueDecoder.decodeCompoundKey(input, key);
                }
                // An empty key is left out, so LastEvaluatedKey stays null, which the SDK takes as
                // the last page.
                if (!key.isEmpty()) {
                    response.put(param, key);
                }
                break;
            }
            default:
                // A parameter this reply does not use is skipped whole, keeping the stream aligned
                // for the next key.
                input.skipObject();
            }
        }
        return response;
    }

    /**
     * Attributes holds what ReturnValues selects. Whole items (ALL_OLD, ALL_NEW) come without
     * their key, which is taken from the request.
     */
    @SuppressWarnings("unchecked")
    public static UpdateItemResult decodeUpdateItemResult(final DaxCborInputStream input,
            final SimpleCache<Long, List<String>> attrListCache, final List<AttributeDefinition> keys,
            final UpdateItemRequest request) throws IOException {
        final Map<DaxResponseParam, Object> response = decodeResponse(input, attrListCache, keys);
        final Map<String, AttributeValue> item = (Map<String, AttributeValue>) response.get(DaxResponseParam.Attributes);
        // The request's ReturnValues string picks which form Attributes has.
        final DynamoNumerals.ReturnValue returnValue = DynamoNumerals.ReturnValue.fromName(request.getReturnValues());
        // Only whole items lack the key; UPDATED_OLD and UPDATED_NEW hold just the changed
        // attributes. With key {id: 1} and ALL_NEW reply {name: x}, the result is {name: x, id:
        // 1}.
        if (item != null && (returnValue == DynamoNumerals.ReturnValue.ALL_OLD
                || returnValue == DynamoNumerals.ReturnValue.ALL_NEW)) {
            item.putAll(request.getKey());
        }
        return new UpdateItemResult().withAttributes(item)
                .withConsumedCapacity((ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity))
                .withItemCollectionMetrics((ItemCollectionMetrics) response.get(DaxResponseParam.ItemCollectionMetrics));
    }

    @SuppressWarnings("unchecked")
    public static QueryResult decodeQueryResult(final DaxCborInputStream input,
            final SimpleCache<Long, List<String>> attrListCache, final List<AttributeDefinition> keys,
            final String indexName, final Map<Integer, DocumentPath> projOrdinals, final QueryRequest request)
            throws IOException {
        final Map<DaxResponseParam, Object> response = decodeResponse(input, attrListCache, keys, indexName, projOrdinals);
        // Count and ScannedCount are boxed Integers; a count the reply lacks stays null in the
        // result.
        return new QueryResult()
                .withItems((List<Map<String, AttributeValue>>) response.get(DaxResponseParam.Items))
                .withCount((Integer) response.get(DaxResponseParam.Count))
                .withScannedCount((Integer) response.get(DaxResponseParam.ScannedCount))
                .withLastEvaluatedKey((Map<String, AttributeValue>) response.get(DaxResponseParam.LastEvaluatedKey))
                .withConsumedCapacity((ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity));
    }

    @SuppressWarnings("unchecked")
    public static ScanResult decodeScanResult(final DaxCborInputStream input,
            final SimpleCache<Long, List<String>> attrListCache, final List<AttributeDefinition> keys,
            final String indexName, final Map<Integer, DocumentPath> projOrdinals, final ScanRequest request)
            throws IOException {
        final Map<DaxResponseParam, Object> response = decodeResponse(input, attrListCache, keys, indexName, projOrdinals);
        // Built the same way as a query result, from the same reply map.
        return new ScanResult()
                .withItems((List<Map<String, AttributeValue>>) response.get(DaxResponseParam.Items))
                .withCount((Integer) response.get(DaxResponseParam.Count))
                .withScannedCount((Integer) response.get(DaxResponseParam.ScannedCount))
                .withLastEvaluatedKey((Map<String, AttributeValue>) response.get(DaxResponseParam.LastEvaluatedKey))
                .withConsumedCapacity((ConsumedCapacity) response.get(DaxResponseParam.ConsumedCapacity));
    }

    /**
     * Responses holds one value per request item, in request order. Items read without a
     * projection come without their key, which is taken from the request.
     */
    public static TransactGetItemsResult decodeTransactGet(final DaxCborInputStream input,
            final List<Map<String, AttributeValue>> keysPerRequest,
            final List<Map<Integer, DocumentPath>> projOrdinalsPerRequest,
            final SimpleCache<Long, List<String>> attrListCache) throws IOException {
        final TransactGetItemsResult result = new TransactGetItemsResult();
        // A null reply gives a result with neither responses nor capacity set.
        if (input.tryReadNull()) {
            return result;
        }
        int i = input.streamMapLength();
        while (input.itemsRemaining(i--)) {
            switch (PARAMS[input.readInt()]) {
            case Responses: {
                // Position j in the reply matches request j, so both per-request lists must have
                // at least n entries in request order.
                final int n = input.readArrayLength();
                final List<ItemResponse> responses = new ArrayList<>(n);
                for (int j = 0; j < n; j++) {
                    final Map<Integer, DocumentPath> projOrdinals = projOrdinalsPerRequest.get(j);
                    final Map<String, AttributeValue> item =
                            AttributeValueDecoder.decodeValue(input, attrListCache, projOrdinals);
                    // A null item, where nothing was found, is kept as an ItemResponse with no
                    // item; a projected item gets no key, since the projection chose its
                    // attributes.
                    if (item != null && projOrdinals == null) {
                        item.putAll(keysPerRequest.get(j));
                    }
                    responses.add(new ItemResponse().withItem(item));
                }
                result.setResponses(responses);
                break;
            }
            case ConsumedCapacity:
                // A list with one capacity per table.
                result.setConsumedCapacity(decodeConsumedCapacities(input));
                break;
            default:
                input.skipObject();
            }
        }
        return result;
    }

    /**
     * ItemCollectionMetrics is a map from table name to that table's metrics.
     *
     * @param returnValues always null: a transactional write returns no items
     */
    public static TransactWriteItemsResult decodeTransactWrite(final DaxCborInputStream input,
            final Map<String, List<AttributeDefinition>> keysPerTable,
            final List<Map<String, AttributeValue>> keysPerRequest, final Object returnValues,
            final SimpleCache<Long, List<String>> attrListCache) throws IOException {
        final TransactWriteItemsResult result = new TransactWriteItemsResult();
        if (input.tryReadNull()) {
            return result;
        }
        int i = input.streamMapLength();
        while (input.itemsRemaining(i--)) {
            switch (PARAMS[input.readInt()]) {
            case ConsumedCapacity:
                result.setConsumedCapacity(decodeConsumedCapacities(input));
                break;
            case ItemCollectionMetrics: {
                // A map from table name to an array of metrics; each is decoded with that table's
                // key definitions, and a table absent from keysPerTable passes null keys.
                final int tables = input.readMapLength();
                final Map<String, List<ItemCollectionMetrics>> metrics = new HashMap<>(tables);
                for (int t = 0; t < tables; t++) {
                    final String tableName = (String) input.readObject();
                    final int n = input.readArrayLength();
                    final List<ItemCollectionMetrics> tableMetrics = new ArrayList<>(n);
                    for (int j = 0; j < n; j++) {
                        tableMetrics.add(decodeItemCollectionMetrics(input, keysPerTable.get(tableName)));
                    }
                    metrics.put(tableName, tableMetrics);
                }
                result.setItemCollectionMetrics(metrics);
                break;
            }
            default:
                input.skipObject();
            }
        }
        return result;
    }

    private static List<ConsumedCapacity> decodeConsumedCapacities(final DaxCborInputStream input) throws IOException {
        // An array of capacity maps, kept in reply order.
        final int n = input.readArrayLength();
        final List<ConsumedCapacity> capacities = new ArrayList<>(n);
        for (int j = 0; j < n; j++) {
            capacities.add(decodeConsumedCapacity(input));
        }
        return capacities;
    }
}
