/*
 * Turns CBOR-encoded response data into DynamoDB AttributeValue maps and batch results. Most items
 * arrive anonymized: a key, decoded against the table's AttributeDefinitions, plus a byte string
 * holding a numeric attribute list id followed by the values in order. The names for that id come
 * from attrListIdCache and are paired with the values by position in deanonymizeAttributeValues.
 * Projected items arrive instead as maps from projection ordinal to value and are rebuilt through
 * DocumentPath and ItemBuilder. The scan and batch decoders read the whole response first, keeping
 * ids and value lists in per-item parallel lists, and only then resolve names;
 * unpackAttributeValue is the shared recursive step that maps a CBOR value to an AttributeValue.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.Decoder;
import com.amazon.cbor.IntRef;
import com.amazon.cbor.NonInputStream;
import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.DaxDecoder;
import com.amazon.dax.bits.LexDecimal;
import com.amazon.dax.client.exceptions.DecoderException;
import com.amazon.dax.client.exceptions.MalformedResultException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.ItemCollectionMetrics;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and there are no fields, so no state is shared between calls; each
 * wrapper reader is created inside the method that uses it.
 */
public class AttributeValueDecoder {
    /**
     * Appends one map per item to resultSet. Projected results are finished in one pass.
     * Anonymized results take two phases: every item's key, id and values are read first, then
     * each id is resolved to names and merged into its map. Index i of resultSet, attributeListIds
     * and anonAttributeValues then refer to the same item, which holds when resultSet is empty on
     * entry.
     */
    public static void decodeItems(CborInputStream input, List<AttributeDefinition> keys, SimpleCache<Long, List<String>> attrListIdCache, Map<Integer, DocumentPath> projOrdinals, List<Map<String,AttributeValue>> resultSet) throws IOException {

        // A null field (0xf6) means there are no items
        int type = input.fieldType();
        if(type == 246) {
            input.consumeField();
            return;
        }

        // If there are projOrdinals, they will simply be an array of {pos,av}
        if(projOrdinals != null && !projOrdinals.isEmpty()) {
            // 159 = indefinite-length array, terminated by a break (255)
            if(type == 159) {
                input.consumeField();
                while(input.fieldType() != 255) {
                    resultSet.add(AttributeValueDecoder.decodeProjection(input, projOrdinals, null));
                }
                input.consumeField();
            } else {
                // Definite-length form: the header gives the element count, so no break marker
                // follows the last item.
                int len = input.readArrayLength();
                for (int i = 0; i < len; i++) {
                    resultSet.add(AttributeValueDecoder.decodeProjection(input, projOrdinals, null));
                }
            }

            // Projected items carry their names through the ordinals, so the name lookup below is
            // not needed.
            return;
        }

        // These two lists grow in step with resultSet, one entry per item, so position i in all
        // three refers to the same item.
        final List<List<AttributeValue>> anonAttributeValues;
        final List<Long> attributeListIds;
        // A single reader is reused for every item; decodeScanItem re-points it with init after
        // each beginStream.
        CborInputStream wrapper = new CborInputStream(NonInputStream.THE, 1024);
        if (type == 159) {
            input.consumeField();
            anonAttributeValues = new ArrayList<>();
            attributeListIds = new ArrayList<>();
            while (input.fieldType() != 255) {
                // The list is registered before decoding so that decodeScanItem fills the same
                // instance in place.
                List<AttributeValue> anonItem = new ArrayList<>();
                anonAttributeValues.add(anonItem);
                resultSet.add(decodeScanItem(input, wrapper, keys, attributeListIds, anonItem));
            }
            input.consumeField();
        } else {
            final int len = input.readArrayLength();
            attributeListIds = new ArrayList<>(len);
            anonAttributeValues = new ArrayList<>(len);

            for (int i = 0; i < len; i++) {
                List<AttributeValue> anonItem = new ArrayList<>();
                anonAttributeValues.add(anonItem);
                resultSet.add(decodeScanItem(input, wrapper, keys, attributeListIds, anonItem));
            }
        }
        // Runs only after the whole array has been consumed, so a cache failure surfaces after the
        // input is already past this structure; the failure is rethrown as a DecoderException.
        for (int i = 0; i < attributeListIds.size(); i++) {
            List<String> attrNames;
            try {
                attrNames = attrListIdCache.get(attributeListIds.get(i));
            } catch(AmazonClientException e) {
                throw new DecoderException(e);
            }
            // Adds the named values to the map that already holds the key attributes decoded by
            // decodeScanItem.
            AttributeValueDecoder.deanonymizeAttributeValues(resultSet.get(i), attrNames, anonAttributeValues.get(i));
        }
    }

    /**
     * Same parsing as decodeItems but stops before name resolution: the caller receives the ids
     * and anonymous values in its own parallel lists and must resolve them against resultSet
     * itself. Nothing is added to those two lists for projected items or for a null result.
     */
    public static void decodeAnonymousItems(CborInputStream input, List<AttributeDefinition> keys, Map<Integer, DocumentPath> projOrdinals, List<Map<String,AttributeValue>> resultSet, List<List<AttributeValue>> anonAttributeValues, List<Long> attributeListIds) throws IOException {
        int type = input.fieldType();
        if(type == 246) {
            input.consumeField();
            return;
        }

        if(projOrdinals != null && !projOrdinals.isEmpty()) {
            if(type == 159) {
                input.consumeField();
                while(input.fieldType() != 255) {
                    resultSet.add(AttributeValueDecoder.decodeProjection(input, projOrdinals, null));
                }
                input.consumeField();
            } else {
                int len = input.readArrayLength();
                for (int i = 0; i < len; i++) {
                    resultSet.add(AttributeValueDecoder.decodeProjection(input, projOrdinals, null));
                }
            }

            return;
        }

        CborInputStream wrapper = new CborInputStream(NonInputStream.THE, 1024);
        if (type == 159) {
            input.consumeField();
            while (input.fieldType() != 255) {
                List<AttributeValue> anonItem = new ArrayList<>();
                anonAttributeValues.add(anonItem);
                resultSet.add(decodeScanItem(input, wrapper, keys, attributeListIds, anonItem));
            }
            input.consumeField();
        } else {
            final int len = input.readArrayLength();
            for (int i = 0; i < len; i++) {
                List<AttributeValue> anonItem = new ArrayList<>();
                anonAttributeValues.add(anonItem);
                resultSet.add(decodeScanItem(input, wrapper, keys, attributeListIds, anonItem));
            }
        }
    }

    /**
     * Reads one item encoded as a two-element array of key and byte string. The key attributes go
     * straight into the returned map, while the byte string's leading long id is appended to
     * attributeListIds and its values to anonymousValues. The returned map therefore lacks non-key
     * attributes until it is deanonymized.
     */
    public static Map<String,AttributeValue> decodeScanItem(CborInputStream input, CborInputStream wrapper, List<AttributeDefinition> keys, List<Long> attributeListIds, List<AttributeValue> anonymousValues) throws IOException {
        Map<String,AttributeValue> item = new HashMap<>();
        int len = input.readArrayLength();
        // Any count other than 2 means the pair layout was not followed, and reading on would
        // misalign every later field.
        if(len != 2) {
            throw new DecoderException("Item pair length is wrong: " + len);
        }
        AttributeValueDecoder.decodeKey(input, keys, item);

        input.beginStream();
        wrapper.init(input);

        attributeListIds.add(wrapper.readLong());
        AttributeValueDecoder.decodeAnonymousStreamedItem(wrapper, anonymousValues);
        // Closes the byte string opened by beginStream so input resumes at the next item.
        input.endStream();

        return item;
    }

    /**
     * Chooses the decoding by CBOR major type (the top three bits of the initial byte). A byte
     * string yields a fully named item through decodeStreamItem, a map yields a projected item,
     * and a CBOR null yields null. Any other type, including simple values other than null,
     * reaches the throw below.
     */
    public static Map<String,AttributeValue> decodeValue(CborInputStream input, SimpleCache<Long, List<String>> attrListIdCache, Map<Integer,DocumentPath> projOrdinals) throws IOException {
        int type = input.fieldType() & 0xe0;
        switch(type) {
            // Byte string: streamed anonymous item
            case 64: {
                CborInputStream wrapper = new CborInputStream(NonInputStream.THE, 1024);
                input.beginStream();
                wrapper.init(input);
                Map<String,AttributeValue> item = decodeStreamItem(wrapper, attrListIdCache, null);
                input.endStream();
                return item;
            }
            // Map: projected item
            case 160:
                return AttributeValueDecoder.decodeProjection(input, projOrdinals, null);
            // Simple value: only null is allowed
            case 224:
                if(input.fieldType() == 246) {
                    input.consumeField();
                    return null;
                }
                break;
            default:
                break;
        }
        throw new DecoderException("Value must be map or array, given cbor type: " + type);
    }

    /**
     * Decodes a batch-write response in three sections in order: the per-table unprocessed items,
     * the consumed capacity array and the item collection metrics map. Names are resolved only
     * after all three sections are read. An unprocessed entry whose value is CBOR null becomes a
     * delete request keyed by its key; otherwise the key plus the deanonymized values become a put
     * request.
     */
    public static BatchWriteItemResult decodeBatchWrite(DaxCborInputStream input, Map<String, List<AttributeDefinition>> keysPerTable, SimpleCache<Long, List<String>> attrListIdCache) throws IOException {
        int numTables = input.readMapLength();
        CborInputStream wrapper = new CborInputStream(NonInputStream.THE, 1024);

        @SuppressWarnings("unchecked") // generic array creation warning
        List<Long>[] attributeListIds = new List[numTables];
        @SuppressWarnings("unchecked") // generic array creation warning
        List<List<AttributeValue>>[] anonymousItems = new List[numTables];
        @SuppressWarnings("unchecked") // generic array creation warning
        List<Map<String, AttributeValue>>[] tableItems = new List[numTables];
        String[] tableNames = new String[numTables];

        for (int idx = 0; idx < numTables; idx++) {
            String tableName = (String)input.readObject();
            List<AttributeDefinition> tableKeys = keysPerTable.get(tableName);
            // The array alternates key and value, so its length is twice the item count; for
            // example, 6 elements give 3 items.
            int numItems = input.readArrayLength() / 2;
            tableNames[idx] = tableName;
            List<Long> attrListIds = new ArrayList<>(numItems);
            attributeListIds[idx] = attrListIds;
            List<List<AttributeValue>> anonymousItem = new ArrayList<>(numItems);
            anonymousItems[idx] = anonymousItem;
            final List<Map<String, AttributeValue>> tableItem = new ArrayList<>(numItems);
            tableItems[idx] = tableItem;

            while (numItems-- > 0) {
                Map<String, AttributeValue> attrs = new HashMap<>();
                AttributeValueDecoder.decodeKey(input, tableKeys, attrs);
                tableItem.add(attrs);

                // A null value marks a delete; null placeholders keep the id and value lists
                // aligned with tableItem so index i still matches.
                if (input.tryReadNull()) {
                    attrListIds.add(null);
                    anonymousItem.add(null);
                    continue;
                }

                input.beginStream();
                wrapper.init(input);

                // extract qualified attribute list id
                attrListIds.add(wrapper.readLong());

                // extract values
                anonymousItem.add(AttributeValueDecoder.decodeAnonymousStreamedItem(wrapper));
                input.endStream();
            }
        }

        // An empty array leaves consumedCapacities null rather than empty, and the result is built
        // with that null.
        int consumedCapacityArrayLen = input.readArrayLength();
        List<ConsumedCapacity> consumedCapacities = null;
        if (consumedCapacityArrayLen > 0) {
            consumedCapacities = new ArrayList<>(consumedCapacityArrayLen);
            while (consumedCapacityArrayLen-- > 0) {
                consumedCapacities.add(DaxResponseDecoder.decodeConsumedCapacity(input));
            }
        }

        int itemCollectionMetricsMapLength = input.readMapLength();
        // The map is created only when there are entries, and the result only receives it when it
        // is non-null.
        Map<String, List<ItemCollectionMetrics>> batchWriteItemCollectionMetrics = (itemCollectionMetricsMapLength == 0) ? null : new HashMap<>();
        for (int i = 0; i < itemCollectionMetricsMapLength; i++) {
            String tableName = (String) input.readObject();
            List<AttributeDefinition> tableKeys = keysPerTable.get(tableName);
            int numberOfMetrics = input.readArrayLength();
            List<ItemCollectionMetrics> metricsList = new ArrayList<>(numberOfMetrics);
            for (int j = 0; j < numberOfMetrics; j++) {
                metricsList.add(DaxResponseDecoder.decodeItemCollectionMetrics(input, tableKeys));
            }
            batchWriteItemCollectionMetrics.put(tableName, metricsList);
        }

        // match each value to its attribute list id via the map
        Map<String,List<WriteRequest>> unprocessedItemsByTable = new HashMap<>(numTables);

        for (int idx = 0; idx < numTables; idx++) {
            String tableName = tableNames[idx];

            List<Long> attrListIds = attributeListIds[idx];
            List<List<AttributeValue>> anonymousItem = anonymousItems[idx];
            List<Map<String, AttributeValue>> tableItem = tableItems[idx];

            final int numItems = attrListIds.size();
            final List<WriteRequest> writeRequests = new ArrayList<>(numItems);

            for (int i = 0; i < numItems; i++) {
                Long attrListId = attrListIds.get(i);
                List<AttributeValue> attrValues = anonymousItem.get(i);
                Map<String, AttributeValue> attrs = tableItem.get(i);

                // Both entries are set together for a put and both are null for a delete, so
                // checking both picks the request type.
                if(null != attrListId && null != attrValues) {
                    List<String> attrNames = null;
                    try {
                        attrNames = attrListIdCache.get(attrListIds.get(i));
                    } catch(AmazonClientException e) {
                        throw new DecoderException(e);
                    }
                    AttributeValueDecoder.deanonymizeAttributeValues(attrs, attrNames, anonymousItem.get(i));
                    writeRequests.add(new WriteRequest().withPutRequest(new PutRequest().withItem(attrs)));
                } else {
                    writeRequests.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(attrs)));
                }
            }
            unprocessedItemsByTable.put(tableName, writeRequests);
        }

        BatchWriteItemResult response = new BatchWriteItemResult()
                .withUnprocessedItems(unprocessedItemsByTable)
                .withConsumedCapacity(consumedCapacities);

        if (batchWriteItemCollectionMetrics != null) {
            response.withItemCollectionMetrics(batchWriteItemCollectionMetrics);
        }

        return response;
    }

    /**
     * Decodes a batch-get response: the per-table responses, then unprocessed keys, then consumed
     * capacity, and finally resolves names for the anonymized items. Tables with no entry in
     * tableProjOrdinals send alternating key and streamed value; tables with projections send one
     * element per item, which is a streamed item, a projection map or null.
     */
    public static BatchGetItemResult decodeBatchGet(DaxCborInputStream input, Map<String,List<AttributeDefinition>> keysPerTable, SimpleCache<Long, List<String>> attrListIdCache, Map<String,Map<Integer,DocumentPath>> tableProjOrdinals) throws IOException {
        int responseMapLen = input.readMapLength();
        Map<String, List<Map<String,AttributeValue>>> responses = new HashMap<>(responseMapLen);
        String[] tableNames = new String[responseMapLen];
        @SuppressWarnings("unchecked") // Generic array construction
        List<Long>[] attributeListIds = new List[responseMapLen];
        @SuppressWarnings("unchecked") // Generic array construction
        List<List<AttributeValue>>[] anonymousItems = new List[responseMapLen];
        // Counts the tables filled so far; both branches below increment it, so it tracks the loop
        // index i.
        int anonIndex = 0;
        CborInputStream wrapper = new CborInputStream(NonInputStream.THE, 1024);
        for(int i = 0; i < responseMapLen; i++) {
            String tableName = (String)input.readObject();
            // For unprojected tables this counts both keys and values, which is why that loop
            // steps by 2: 4 elements yield 2 items.
            int numItems = input.readArrayLength();
            Map<Integer,DocumentPath> projOrdinals = tableProjOrdinals.get(tableName);
            final List<Map<String,AttributeValue>> tableItems = new ArrayList<>();
            responses.put(tableName, tableItems);
            if(projOrdinals == null) {
                tableNames[anonIndex] = tableName;
                List<Long> attrListIds = new ArrayList<>(numItems);
                attributeListIds[anonIndex] = attrListIds;
                List<List<AttributeValue>> anonymousItem = new ArrayList<>(numItems);
                anonymousItems[anonIndex] = anonymousItem;
                List<AttributeDefinition> tableKeys = keysPerTable.get(tableName);
                for(; numItems > 0; numItems -= 2) {
                    Map<String, AttributeValue> item = new HashMap<>();
                    tableItems.add(item);
                    AttributeValueDecoder.decodeKey(input, tableKeys, item);

                    // extract anonymous attributes
                    input.beginStream();
                    wrapper.init(input);
                    // extract qualified attribute list id
                    attrListIds.add(wrapper.readLong());
                    // extract values
                    anonymousItem.add(AttributeValueDecoder.decodeAnonymousStreamedItem(wrapper));
                    input.endStream();
                }
                anonIndex++;
            } else {
                tableNames[anonIndex] = tableName;
                List<Long> attrListIds = new ArrayList<>(numItems);
                attributeListIds[anonIndex] = attrListIds;
                List<List<AttributeValue>> anonymousItem = new ArrayList<>(numItems);
                anonymousItems[anonIndex] = anonymousItem;
                // Here the count is one element per item, so it steps by 1, and no key is decoded
                // for streamed items.
                for(; numItems > 0; numItems--) {
                    switch(input.fieldType() & 0xe0) {
                        // Byte string: streamed anonymous item
                        case 64:
                            // The empty map is added now and filled by the resolution loop at the
                            // end, using the id and values recorded next.
                            Map<String,AttributeValue> item = new HashMap<>();
                            tableItems.add(item);
                            // extract anonymous attributes
                            input.beginStream();
                            wrapper.init(input);
                            // extract qualified attribute list id
                            attrListIds.add(wrapper.readLong());
                            // extract values
                            anonymousItem.add(AttributeValueDecoder.decodeAnonymousStreamedItem(wrapper));
                            input.endStream();
                            break;
                        // Map: projected item
                        case 160:
                            tableItems.add(AttributeValueDecoder.decodeProjection(input, projOrdinals, null));
                            // A placeholder keeps the parallel lists aligned; -1L rather than null
                            // lets the later unboxing to long succeed, and the null values mark
                            // the item as already complete.
                            attrListIds.add(-1L);
                            anonymousItem.add(null);
                            break;
                        // Simple value: only null is allowed
                        case 224:
                            // A CBOR null item is consumed and adds nothing to any list; any other
                            // simple value falls through to the throw.
                            if(input.fieldType() == 246) {
                                input.consumeField();
                                break;
                            }
                        default:
                            throw new DecoderException("Value must be map or array, given cbor type: " + (input.fieldType() & 0xe0));
                    }
                }
                anonIndex++;
            }
        }

        // Tables listed with zero keys are left out of unprocessedKeys. When the map is empty, the
        // result still gets an empty map, not null.
        int unprocessedKeysMapLen = input.readMapLength();
        Map<String,KeysAndAttributes> unprocessedKeys = new HashMap<>();
        if(unprocessedKeysMapLen > 0) {
            unprocessedKeys = new HashMap<>(unprocessedKeysMapLen);
            for(; unprocessedKeysMapLen > 0; unprocessedKeysMapLen--) {
                String tableName = (String)input.readObject();
                int keyCount = input.readArrayLength();
                if(keyCount == 0) {
                    continue;
                }
                List<AttributeDefinition> tableKeys = keysPerTable.get(tableName);
                final List<Map<String,AttributeValue>> tableItems = new ArrayList<>(keyCount);
                while(keyCount-- > 0) {
                    Map<String,AttributeValue> item = new HashMap<>();
                    AttributeValueDecoder.decodeKey(input, tableKeys, item);
                    tableItems.add(item);
                }
                unprocessedKeys.put(tableName, new KeysAndAttributes().withKeys(tableItems));
            }
        }

        int consumedCapacityArrayLen = input.readArrayLength();
        List<ConsumedCapacity> consumedCapacities = null;
        if(consumedCapacityArrayLen > 0) {
            consumedCapacities = new ArrayList<>(consumedCapacityArrayLen);
            while (consumedCapacityArrayLen-- > 0) {
                consumedCapacities.add(DaxResponseDecoder.decodeConsumedCapacity(input));
            }
        }

        // Runs last, after the whole response has been read.
        for(int t = 0; t < anonIndex; t++) {
            List<Map<String,AttributeValue>> tableItems = responses.get(tableNames[t]);
            List<Long> attrListIds = attributeListIds[t];
            List<List<AttributeValue>> anonymousItem = anonymousItems[t];
            for(int i = 0; i < tableItems.size(); i++) {
                // projected items have no anonymous values and are skipped here
                List<AttributeValue> anonValues = anonymousItem.get(i);
                long attrListId = attrListIds.get(i);
                // Entries with null values are projected items, which are already complete, so
                // only streamed items are merged with their resolved names.
                if(anonValues != null) {
                    List<String> attrNames;
                    try {
                        attrNames = attrListIdCache.get(attrListId);
                    } catch(AmazonClientException e) {
                        throw new DecoderException(e);
                    }
                    AttributeValueDecoder.deanonymizeAttributeValues(tableItems.get(i), attrNames, anonValues);
                }
            }
        }

        return new BatchGetItemResult().withResponses(responses).withUnprocessedKeys(unprocessedKeys).withConsumedCapacity(consumedCapacities);
    }

    /**
     * Decodes a single item whose byte string is read inline from input, without a wrapper. A CBOR
     * null returns the caller's item unchanged, which may be null. Otherwise the id is resolved to
     * names and merged into item, or into a new map when item is null.
     */
    public static Map<String,AttributeValue> decodeItem(CborInputStream input, SimpleCache<Long, List<String>> attrListIdCache, Map<String,AttributeValue> item) throws IOException {
        int fieldType = input.fieldType();
        if(fieldType == 246) {
            input.consumeField();
            return item;
        }

        // The whole thing is a byte string, idc
        input.readBytesLength();
        Long attrListId = input.readLong();
        // decodeAnonymousItem reads until the input reports no more data, so this byte string is
        // expected to be the last thing in the input.
        List<AttributeValue> attrValues = decodeAnonymousItem(input);
        List<String> attrNames = null;
        try {
            attrNames = attrListIdCache.get(attrListId);
        } catch(AmazonClientException e) {
            throw new DecoderException(e);
        }
        return deanonymizeAttributeValues(item, attrNames, attrValues);
    }

    /**
     * Pairs names and values by position, putting them into item, or into a new HashMap when item
     * is null. Names already in the map are overwritten. Example: names [a, b] and values [X, Y]
     * put a=X and b=Y; two names with three values throw MalformedResultException.
     */
    public static Map<String,AttributeValue> deanonymizeAttributeValues(Map<String,AttributeValue> item, List<String> attributeNames, List<AttributeValue> attributeValues) throws IOException {
        if(item == null) {
            item = new HashMap<>();
        }

        if(attributeNames.size() != attributeValues.size()) {
            throw new MalformedResultException("Invalid AttributeList for item, must have same number of keys as values");
        }

        for(int i = 0; i < attributeNames.size(); i++) {
            item.put(attributeNames.get(i), attributeValues.get(i));
        }

        return item;
    }

    /**
     * Like decodeItem, but input must already be a reader over the byte string's contents, since
     * values are read until fieldType reports -1 rather than until the input runs dry.
     */
    public static Map<String,AttributeValue> decodeStreamItem(CborInputStream input, SimpleCache<Long, List<String>> attrListIdCache, Map<String,AttributeValue> item) throws IOException {
        int fieldType = input.fieldType();
        if(fieldType == 246) {
            input.consumeField();
            return item;
        }

        Long attrListId = input.readLong();
        List<AttributeValue> attrValues = decodeAnonymousStreamedItem(input);
        List<String> attrNames = null;
        try {
            attrNames = attrListIdCache.get(attrListId);
        } catch(AmazonClientException e) {
            throw new DecoderException(e);
        }
        return deanonymizeAttributeValues(item, attrNames, attrValues);
    }

    /**
     * Reads values back to back until the stream has neither buffered nor available data, so it
     * consumes everything that remains.
     */
    private static List<AttributeValue> decodeAnonymousItem(CborInputStream input) throws IOException {
        List<AttributeValue> attributeValues = new ArrayList<>();
        while(input.hasMore() || input.available() > 0) {
            AttributeValue av = new AttributeValue();
            unpackAttributeValue(input, av);
            attributeValues.add(av);
        }
        return attributeValues;
    }

    /**
     * Appends to the given list when there is one, so callers can register the list before it is
     * filled; otherwise a new list is created and returned.
     */
    private static List<AttributeValue> decodeAnonymousStreamedItem(CborInputStream input, List<AttributeValue> anonymousValues) throws IOException {
        if (anonymousValues == null) {
            anonymousValues = new ArrayList<>();
        }
        // -1 marks the end of the stream
        while(input.fieldType() != -1) {
            AttributeValue av = new AttributeValue();
            unpackAttributeValue(input, av);
            anonymousValues.add(av);
        }
        return anonymousValues;
    }

    private static List<AttributeValue> decodeAnonymousStreamedItem(CborInputStream input) throws IOException {
        return decodeAnonymousStreamedItem(input, null);
    }

    public static Map<String,AttributeValue> decodeProjection(CborInputStream input, Map<Integer,DocumentPath> projOrdinals) throws IOException {
        return decodeProjection(input, projOrdinals, null);
    }

    /**
     * Accepts a definite or indefinite CBOR map whose keys are projection ordinals. Each value is
     * placed at its DocumentPath through the ItemBuilder, so nested paths are rebuilt into nested
     * maps before toItem produces the result. Every call in this class passes null for item.
     */
    public static Map<String,AttributeValue> decodeProjection(CborInputStream input, Map<Integer,DocumentPath> projOrdinals, Map<String, AttributeValue> item) throws IOException {
        if(projOrdinals == null) {
            throw new DecoderException("Projection Ordinals must not be null on projected value");
        }
        ItemBuilder builder = ItemBuilder.create();

        // 191 = indefinite-length map, terminated by a break (255)
        if(input.fieldType() == 191) {
            input.consumeField();
            while (input.fieldType() != 255) {
                decodeProjectionElement(input, projOrdinals, builder);
            }
            input.consumeField();
        } else {
            int len = input.readMapLength();
            for (int i = 0; i < len; i++) {
                decodeProjectionElement(input, projOrdinals, builder);
            }
        }

        return builder.toItem(item);
    }

    private static ItemBuilder decodeProjectionElement(CborInputStream input, Map<Integer,DocumentPath> projOrdinals, ItemBuilder builder) throws IOException {
        // The ordinal must be a key of projOrdinals; an unknown one throws, since there is no path
        // to store the value under.
        int ord = input.readInt();
        DocumentPath path = projOrdinals.get(ord);
        if(path == null) {
            throw new DecoderException("Unknown projection ordinal: " + ord);
        }
        AttributeValue av = new AttributeValue();
        unpackAttributeValue(input, av);
        return builder.with(path, av);
    }

    /**
     * Reads a key sent as a byte string containing an indefinite-length CBOR map of name to value,
     * and puts each pair into attrs. A CBOR null adds nothing. Any other layout inside the byte
     * string throws before endStream is reached.
     */
    public static void decodeCompoundKey(CborInputStream input, Map<String,AttributeValue> attrs) throws IOException {
        // If the field is a CBOR null, the key is null.
        if(input.fieldType() == 246) {
            input.consumeField();
            return;
        }

        input.beginStream();
        // This method builds its own reader over input instead of reusing a shared wrapper.
        CborInputStream wrapper = new CborInputStream(input);
        if(wrapper.fieldType() == 191) {
            wrapper.consumeField();
            while(wrapper.fieldType() != 255) {
                byte[] name = wrapper.readStringAsBytes();
                AttributeValue av = new AttributeValue();
                unpackAttributeValue(wrapper, av);
                attrs.put(Decoder.decodeUtf8(name), av);
            }
            wrapper.consumeField();
        } else {
            throw new DecoderException("Unknown compound key");
        }

        input.endStream();
    }

    /**
     * Reads one value and stores it under the first key definition's name only; no other
     * definition in keys is used.
     */
    public static void decodeNamedItem(CborInputStream input, List<AttributeDefinition> keys, Map<String,AttributeValue> item) throws IOException {
        AttributeDefinition hashKeyAttributeDefinition = keys.get(0);
        AttributeValue value = new AttributeValue();
        unpackAttributeValue(input, value);
        item.put(hashKeyAttributeDefinition.getAttributeName(), value);
    }

    /**
     * A null readObject result leaves item untouched. With one key definition, the whole byte
     * string is that key: S is read as raw UTF-8, N as one CBOR number, B as the raw bytes. With
     * two definitions, the hash key is a CBOR-encoded item at the start and the range key fills
     * the rest without a header.
     */
    public static void decodeKey(CborInputStream input, List<AttributeDefinition> keys, Map<String,AttributeValue> item) throws IOException {
        byte[] key = (byte[]) input.readObject();
        if(key == null) {
            // aka NULL
            return;
        }

        // ref.value is read after the hash key is decoded as the offset where the range key
        // begins, so the hash decode must leave it just past the hash key's encoding.
        IntRef ref = new IntRef();
        AttributeDefinition ad = keys.get(0);
        // Only the first definition is used here; a list with more than two definitions reads the
        // first two.
        if(keys.size() == 1) {

            switch (ad.getAttributeType()) {
                case "S":
                    item.put(ad.getAttributeName(), new AttributeValue().withS(Decoder.decodeUtf8(key, 0, key.length)));
                    break;
                case "N":
                    item.put(ad.getAttributeName(), new AttributeValue().withN(DaxDecoder.decodeAnyCborNumber(key, ref).toString()));
                    break;
                case "B":
                    // The buffer wraps the decoded byte array directly rather than a copy.
                    item.put(ad.getAttributeName(), new AttributeValue().withB(ByteBuffer.wrap(key)));
                    break;
                default:
                    throw new DecoderException("Key must be S, B or N, instead key is: " + ad);
            }

        } else {

            switch (ad.getAttributeType()) {
                case "S":
                    item.put(ad.getAttributeName(), new AttributeValue().withS(Decoder.decodeUtf8(Decoder.decodeCborStringAsBytes(key, ref))));
                    break;
                case "N":
                    item.put(ad.getAttributeName(), new AttributeValue().withN(DaxDecoder.decodeAnyCborNumber(key, ref).toString()));
                    break;
                case "B":
                    item.put(ad.getAttributeName(), new AttributeValue().withB(ByteBuffer.wrap(Decoder.decodeCborBytes(key, ref))));
                    break;
                default:
                    throw new DecoderException("Key must be S, B or N, instead key is: " + ad);
            }

            // The range key occupies bytes from ref.value to the end. For example, a 10-byte key
            // whose hash encoding takes 4 bytes leaves 6 range bytes starting at offset 4.
            ad = keys.get(1);

            switch (ad.getAttributeType()) {
                case "S":
                    item.put(ad.getAttributeName(), new AttributeValue().withS(Decoder.decodeUtf8(key, ref.value, key.length - ref.value)));
                    break;
                case "N":
                    BigDecimal[] bdRef = new BigDecimal[1];
                    // Number range keys use the LexDecimal encoding rather than CBOR; the value is
                    // returned through the one-element array.
                    LexDecimal.decode(key, ref.value, bdRef);
                    item.put(ad.getAttributeName(), new AttributeValue().withN(bdRef[0].toString()));
                    break;
                case "B":
                    // ByteBuffer.wrap with an offset keeps the whole key as its backing array and
                    // sets position to ref.value and limit to the key's end.
                    item.put(ad.getAttributeName(), new AttributeValue().withB(ByteBuffer.wrap(key, ref.value, key.length - ref.value)));
                    break;
                default:
                    throw new DecoderException("Key must be S, B or N, instead key is: " + ad);
            }
        }
    }

    /**
     * Reads a byte string holding an attribute list id and then an indefinite CBOR map whose keys
     * are ordinals into the resolved name list. For example, names [id, name, price] and ordinal 2
     * store the value under price. Unlike decodeItem, a null item is replaced by a new map even
     * when the input is CBOR null.
     */
    public static Map<String, AttributeValue> decodeItemAttributeProjection(CborInputStream input, SimpleCache<Long, List<String>> attrListIdCache, Map<String, AttributeValue> item) throws IOException {
        int fieldType = input.fieldType();

        if(item == null) {
            item = new HashMap<>();
        }

        if(fieldType == 246) {
            input.consumeField();
            return item;
        }

        // The whole thing is a byte string, idc
        input.readBytesLength();
        Long attrListId = input.readLong();
        List<String> attrNames =  null;
        try {
            attrNames = attrListIdCache.get(attrListId);
        } catch(AmazonClientException e) {
            throw new DecoderException(e);
        }
        // Skips the map header so the loop starts at the first ordinal; the loop stops only at a
        // break byte (255), so only the indefinite form is handled here.
        input.fieldType();
        input.consumeField();
        // now at the first kv pair
        while(input.fieldType() != 255) {

            int ordinal = input.readInt();
            AttributeValue av = new AttributeValue();
            unpackAttributeValue(input, av);
            item.put(attrNames.get(ordinal), av);

        }
        input.consumeField();

        return item;

    }

    /**
     * Dispatches on the CBOR major type (the initial byte shifted right by 5) and sets exactly one
     * field of value. Arrays and maps recurse for each element. The loop repeats only when a set
     * tag is not followed by an array, so the tagged content is then decoded as an ordinary value.
     */
    private static void unpackAttributeValue(CborInputStream input, AttributeValue value) throws IOException {

        int fieldType = input.fieldType() & 0xff;

        while(true) {

            switch (fieldType >> 5) {

                // Unsigned integer or negative integer.
                case 0:
                case 1: {
                    // Integers are stored as their decimal string, since DynamoDB numbers are
                    // strings.
                    value.setN(input.readObject().toString());
                    return;
                }

                // Byte string.
                case 2: {
                    value.setB(ByteBuffer.wrap((byte[])input.readObject()));
                    return;
                }

                // UTF-8 string.
                case 3: {
                    value.setS((String) input.readObject());
                    return;
                }

                // Array.
                case 4: {
                    int size = input.readArrayLength();
                    List<AttributeValue> avList = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        AttributeValue av = new AttributeValue();
                        unpackAttributeValue(input, av);
                        avList.add(av);
                    }
                    value.setL(avList);
                    return;
                }

                // Map.
                case 5: {
                    int size = input.readMapLength();
                    // LinkedHashMap keeps the entries in wire order; a null name is stored under a
                    // null key instead of being skipped.
                    Map<String, AttributeValue> avMap = new LinkedHashMap<>(size);
                    for (int i = 0; i < size; i++) {
                        Object name = input.readObject();
                        AttributeValue av = new AttributeValue();
                        unpackAttributeValue(input, av);
                        if (name == null) {
                            avMap.put(null, av);
                        } else {
                            avMap.put(name.toString(), av);
                        }
                    }
                    value.setM(avMap);
                    return;
                }

                // Tag.
                case 6: {

                    // For a tag, the field value is the tag number; the three set tags share one
                    // range check before the exact tag picks the set kind.
                    long tag = input.getFieldValue();
                    if (tag >= 0xcf9 && tag <= 0xcfb) {
                        // sets
                        input.consumeField();
                        fieldType = input.fieldType() & 0xe0;
                        if (fieldType == 128) {
                            switch ((int) tag) {
                                case 0xcfa: // unpack a set of numbers
                                    unpackNumberSet(input, value);
                                    return;
                                case 0xcfb: // unpack a set of binaries
                                    unpackBinarySet(input, value);
                                    return;
                                default: // unpack a set of strings.
                                    unpackStringSet(input, value);
                                    return;
                            }
                        }

                        // not an array after a set tag: decode the next field again
                        break;
                    }
                    // unknown tag
                    setObject(value, input.readObject());
                    return;
                }

                // Simple value.
                case 7: {
                    // The low five bits select the simple value: 20 is false, 21 is true and 22 is
                    // null. Other simple values and floats go through readObject.
                    switch (fieldType & 0x1f) {
                        case 20:
                            value.setBOOL(false);
                            break;

                        case 21:
                            value.setBOOL(true);
                            break;

                        case 22:
                            value.setNULL(true);
                            break;

                        default:
                            Object obj = input.readObject();
                            setObject(value, obj);
                            // readObject already consumed this field, so returning here skips the
                            // consumeField below, which would otherwise eat the next value.
                            return;
                    }
                    // The three cases above only look at the header, so the field still has to be
                    // consumed.
                    input.consumeField();
                    return;
                }

            }
            fieldType = input.fieldType();

        }

    }

    /**
     * Builds an SS from an array of text strings (major type 96). When an element is not a string,
     * it falls back to an L list instead: the strings already read become S values and the rest,
     * starting with the current unread element, are decoded generically. For example, ["a", 5,
     * "c"] gives L [S a, N 5, S c].
     */
    private static void unpackStringSet(CborInputStream input, AttributeValue value) throws IOException {
        int size = input.readArrayLength();
        List<String> set = new ArrayList<>(size);

        for(int i = 0; i < size; i++) {
            int fieldType = input.fieldType() & 0xe0;
            if (fieldType == 96) {
                set.add((String)input.readObject());
            } else {
                List<AttributeValue> avList = new ArrayList<>(size);
                for (int j = 0; j < i; j++) {
                    avList.add(new AttributeValue().withS(set.get(j)));
                }
                for (; i < size; i++) {
                    AttributeValue av = new AttributeValue();
                    unpackAttributeValue(input, av);
                    avList.add(av);
                }
                value.setL(avList);
                return;
            }
        }

        value.setSS(set);
    }

    /**
     * Collects number elements as strings for an NS. Unlike the string and binary cases,
     * readObject has already consumed the element that breaks the pattern, so that element is set
     * through setObject and the generic loop resumes at i + 1. For example, [1, "x", 3] gives L [N
     * 1, S x, N 3].
     */
    private static void unpackNumberSet(CborInputStream input, AttributeValue value) throws IOException {
        int size = input.readArrayLength();
        List<String> set = new ArrayList<>(size);

        for(int i = 0; i < size; i++) {
            Object obj = input.readObject();
            if (obj instanceof Number) {
                set.add(obj.toString());
            } else {
                List<AttributeValue> avList = new ArrayList<>(size);
                for (int j = 0; j < i; j++) {
                    avList.add(new AttributeValue().withN(set.get(j)));
                }

                AttributeValue av = new AttributeValue();
                setObject(av, obj);
                avList.add(av);

                for (i++; i < size; i++) {
                    av = new AttributeValue();
                    unpackAttributeValue(input, av);
                    avList.add(av);
                }
                value.setL(avList);
                return;
            }
        }

        value.setNS(set);
    }

    /**
     * Same shape as unpackStringSet, checking for the byte-string major type (64): binaries become
     * a BS, and the first non-binary element turns the whole result into an L list with the
     * earlier entries as B values.
     */
    private static void unpackBinarySet(CborInputStream input, AttributeValue value) throws IOException {
        int size = input.readArrayLength();
        List<ByteBuffer> set = new ArrayList<>(size);

        for(int i = 0; i < size; i++) {
            int fieldType = input.fieldType() & 0xe0;
            if (fieldType == 64) {
                set.add(ByteBuffer.wrap((byte[])input.readObject()));
            } else {
                List<AttributeValue> avList = new ArrayList<>(size);
                for (int j = 0; j < i; j++) {
                    avList.add(new AttributeValue().withB(set.get(j)));
                }
                for (; i < size; i++) {
                    AttributeValue av = new AttributeValue();
                    unpackAttributeValue(input, av);
                    avList.add(av);
                }
                value.setL(avList);
                return;
            }
        }

        value.setBS(set);
    }

    /**
     * Maps an already decoded Java object to a single AttributeValue field: null becomes NULL, any
     * Number becomes its decimal string, and String and byte[] map to S and B. Any other type
     * throws a DecoderException naming the object and its class.
     */
    private static void setObject(AttributeValue value, Object obj) {
        if (obj == null) {
            value.setNULL(true);
        } else if (obj instanceof Number) {
            value.setN(obj.toString());
        } else if (obj instanceof String) {
            value.setS((String)obj);
        } else if (obj instanceof byte[]) {
            value.setB(ByteBuffer.wrap((byte[])obj));
        } else {
            throw new DecoderException("Unknown object type: " + obj + ", " + obj.getClass());
        }
    }
}
