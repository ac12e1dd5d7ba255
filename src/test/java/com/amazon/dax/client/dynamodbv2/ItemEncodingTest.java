/*
 * Round-trips keys and items through AttributeValueEncoder and AttributeValueDecoder, using an
 * in-memory registry of attribute-name lists. It also decodes hand-built query and update replies
 * with DaxResponseDecoder. IDS gives each distinct list of non-key names an id and NAMES turns an
 * id back into its list, both through the shared LISTS, so a list must be encoded before a reply
 * that uses its id can be decoded. Keys are encoded apart from the other attributes and merged
 * back on decode.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.bits.DaxCborInputStream;
import com.amazon.dax.bits.SegmentPool;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Keys and items written by AttributeValueEncoder and read back, and the reply bodies of DaxResponseDecoder. */
class ItemEncodingTest {
    private static final SegmentPool POOL = new SegmentPool(64);
    // attribute-list id = position; 1 is the empty list
    private static final List<List<String>> LISTS = new ArrayList<>(Arrays.asList(null, List.of(), List.of("b", "c")));
    /**
     * Registers a name list the first time it is seen and returns its position; indexOf compares
     * lists by equality, so equal lists share one id.
     */
    private static final SimpleCache<List<String>, Long> IDS = new SimpleCache<List<String>, Long>(8) {
        @Override
        protected Long fetch(List<String> names) {
            if (!LISTS.contains(names)) {
                LISTS.add(names);
            }
            return (long) LISTS.indexOf(names);
        }
    };
    /**
     * Returns the list at that position; an id beyond the registered lists throws
     * IndexOutOfBoundsException.
     */
    private static final SimpleCache<Long, List<String>> NAMES = new SimpleCache<Long, List<String>>(8) {
        @Override
        protected List<String> fetch(Long id) {
            return LISTS.get(id.intValue());
        }
    };
    private static final List<AttributeDefinition> HASH_S = List.of(new AttributeDefinition("id", "S"));
    private static final List<AttributeDefinition> HASH_RANGE_N =
            List.of(new AttributeDefinition("h", "N"), new AttributeDefinition("r", "N"));

    private static AttributeValue s(String v) {
        return new AttributeValue().withS(v);
    }

    private static AttributeValue n(String v) {
        return new AttributeValue().withN(v);
    }

    /**
     * Encodes only the attributes named in keys into a fresh segment chain and returns them as one
     * array.
     */
    private static byte[] key(Map<String, AttributeValue> item, List<AttributeDefinition> keys) throws IOException {
        Segment head = POOL.alloc();
        AttributeValueEncoder.encodeKey(POOL, head, item, keys);
        return POOL.chainCopyAndRecycle(head, 0);
    }

    private static Map<String, AttributeValue> roundTrip(Map<String, AttributeValue> item,
            List<AttributeDefinition> keys, String expectedValueHex) throws IOException {
        Segment head = POOL.alloc();
        byte[] value = POOL.chainCopyAndTrim(head, AttributeValueEncoder.encodeAttributes(item, keys, IDS, POOL, head));
        if (expectedValueHex != null) {
            assertEquals(expectedValueHex, HexFormat.of().formatHex(value));
        }
        // a reply carries the value bytes in a bstr, and the key beside them
        Map<String, AttributeValue> back = AttributeValueDecoder.decodeValue(new CborInputStream(Cbor.pack(value)), NAMES, null);
        // decodeKey adds the key attributes into the same map, so back ends up holding the whole
        // item.
        AttributeValueDecoder.decodeKey(new CborInputStream(Cbor.pack(key(item, keys))), keys, back);
        return back;
    }

    @Test
    void keysAndItemsDecodeBack() throws IOException {
        Map<String, AttributeValue> item = Map.of("id", s("Acme"), "b", n("5"), "c", s("x"));
        // The hex strings pin the exact wire bytes of the key and the value. LISTS already holds
        // b, c at id 2, so this item needs no new registration.
        assertEquals("41636d65", HexFormat.of().formatHex(key(item, HASH_S)));
        assertEquals(item, roundTrip(item, HASH_S, "02056178"));

        // Covers nested maps and lists, all three set types, binary and numbers, plus BOOL and
        // NULL added below.
        Map<String, AttributeValue> all = new HashMap<>(Map.of("h", n("7"), "r", n("-2.5"), "d", n("1.25"),
                "m", new AttributeValue().withM(Map.of("l", new AttributeValue().withL(List.of(s("x"), n("-3"))))),
                "ss", new AttributeValue().withSS(List.of("p", "q")), "ns", new AttributeValue().withNS(List.of("1", "2.5")),
                "bs", new AttributeValue().withBS(List.of(ByteBuffer.wrap(new byte[] {1}))),
                "bin", new AttributeValue().withB(ByteBuffer.wrap(new byte[] {2, 3}))));
        all.put("t", new AttributeValue().withBOOL(true));
        all.put("z", new AttributeValue().withNULL(true));
        assertEquals(all, roundTrip(all, HASH_RANGE_N, null));

        // numeric range keys: the bytes sort like the numbers and decode back
        byte[] prev = null;
        for (String r : new String[] {"-12", "-2.5", "0", "0.5", "12"}) {
            Map<String, AttributeValue> k = Map.of("h", n("7"), "r", n(r));
            byte[] b = key(k, HASH_RANGE_N);
            // Unsigned byte order must follow numeric order, -12 < -2.5 < 0 < 0.5 < 12, so range
            // keys can be compared as plain bytes.
            assertTrue(prev == null || Arrays.compareUnsigned(prev, b) < 0, r);
            Map<String, AttributeValue> back = new HashMap<>();
            // A key decodes into an empty map on its own, with no value bytes beside it.
            AttributeValueDecoder.decodeKey(new CborInputStream(Cbor.pack(b)), HASH_RANGE_N, back);
            assertEquals(k, back);
            prev = b;
        }
    }

    @Test
    void queryLastEvaluatedKeyIsTableKeyOrCompoundKey() throws IOException {
        List<AttributeDefinition> keys = List.of(new AttributeDefinition("pk", "S"), new AttributeDefinition("sk", "N"));
        Map<String, AttributeValue> k = Map.of("pk", s("a"), "sk", n("1"));
        byte[] kb = key(k, keys);
        // Integer keys of the reply: 7 holds items as pairs of key bytes and value bytes, 8 and 10
        // the two counts, and 9 the last key as encoded key bytes. The value {1} is the id of the
        // empty list, so the item is just its key.
        byte[] reply = Cbor.packMap(7, List.of(List.of(kb, new byte[] {1})), 8, 1, 10, 2, 9, kb);
        // With no index name and no projection, the last key is read as an encoded table key.
        QueryResult r = DaxResponseDecoder.decodeQueryResult(new DaxCborInputStream(reply), NAMES, keys, null, null, null);
        assertEquals(List.of(k), r.getItems());
        assertEquals(k, r.getLastEvaluatedKey());
        assertEquals(List.of(1, 2), List.of(r.getCount(), r.getScannedCount()));

        // on an index, with a projection: projected items nest back along their paths
        Map<Integer, DocumentPath> proj = AttributeValueEncoder.prepareProjection("a, #m.l[3], #m.k", Map.of("#m", "m"));
        reply = Cbor.pack(Cbor.indefinite(Map.of(7, List.of(Map.of(0, "x", 1, 7, 2, true)),
                9, Cbor.pack(Cbor.indefinite(Map.of("pk", "a", "sk", 1, "g", "x"))))));
        r = DaxResponseDecoder.decodeQueryResult(new DaxCborInputStream(reply), NAMES, keys, "idx", proj, null);
        assertEquals(List.of(Map.of("a", s("x"), "m", new AttributeValue().withM(Map.of(
                "l", new AttributeValue().withL(List.of(n("7"))), "k", new AttributeValue().withBOOL(true))))), r.getItems());
        assertEquals(Map.of("pk", s("a"), "sk", n("1"), "g", s("x")), r.getLastEvaluatedKey());
    }

    @Test
    void updateReplyGetsKeyBackOnlyForWholeItems() throws IOException {
        // Key 2 carries the item's value bytes, the same as in the round trip above. 1 carries the
        // consumed capacity, and 3 the item collection metrics as key value plus size range.
        byte[] reply = Cbor.packMap(2, HexFormat.of().parseHex("02056178"),
                1, Map.of("TableName", "T", "CapacityUnits", 1.5), 3, List.of("a", List.of(0.5, 1)));
        UpdateItemRequest request = new UpdateItemRequest().withKey(Map.of("id", s("a"))).withReturnValues("ALL_NEW");
        // With ALL_NEW the whole item is returned, so the request's key is merged into the decoded
        // attributes.
        UpdateItemResult u = DaxResponseDecoder.decodeUpdateItemResult(new DaxCborInputStream(reply), NAMES, HASH_S, request);
        assertEquals(Map.of("id", s("a"), "b", n("5"), "c", s("x")), u.getAttributes());
        assertEquals(1.5, u.getConsumedCapacity().getCapacityUnits());
        // The item collection key is rebuilt from its value a under the table's hash key name.
        assertEquals(Map.of("id", s("a")), u.getItemCollectionMetrics().getItemCollectionKey());
        assertEquals(List.of(0.5, 1.0), u.getItemCollectionMetrics().getSizeEstimateRangeGB());

        // withReturnValues changes the request in place; with UPDATED_NEW only the decoded
        // attributes come back, without the key.
        u = DaxResponseDecoder.decodeUpdateItemResult(new DaxCborInputStream(reply), NAMES, HASH_S,
                request.withReturnValues("UPDATED_NEW"));
        assertEquals(Map.of("b", n("5"), "c", s("x")), u.getAttributes());
    }
}
