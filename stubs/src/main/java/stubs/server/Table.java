// Stand-in for the caching server, used by the example and the tests: not the server itself.
package stubs.server;

import com.amazon.dax.bits.LexDecimal;
import com.amazon.dax.bits.dynamodb.DynamoNumerals.GSIUpdate;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A table of the store: its description as createTable and updateTable gave it (key schema,
 * attribute definitions, indexes, throughput, stream) and its items in key order.
 */
final class Table {
    final String mName;
    /** The key attributes with their types, hash key first. */
    final List<AttributeDefinition> mKeys = new ArrayList<>();
    /** Description entries named as in the table-operation maps. */
    final Map<String, Object> mDesc = new LinkedHashMap<>();
    /**
     * Items by key bytes: the hash part with its length in front, then the range part, each in an
     * order-preserving form (UTF-8, raw bytes, LexDecimal), so a hash key's items run in range order.
     */
    final TreeMap<byte[], Map<String, AttributeValue>> mItems = new TreeMap<>(Arrays::compareUnsigned);

    Table(final Map<?, ?> request) {
        mName = (String) request.get("TableName");
        final Map<String, String> types = new HashMap<>();
        for (Object o : (List<?>) request.get("AttributeDefinitions")) {
            types.put((String) ((Map<?, ?>) o).get("AttributeName"), (String) ((Map<?, ?>) o).get("AttributeType"));
        }
        for (Object o : (List<?>) request.get("KeySchema")) {
            final String name = (String) ((Map<?, ?>) o).get("AttributeName");
            if (types.get(name) == null) {
                throw ServerError.validation("One or more parameter values were invalid: "
                        + "Some index key attributes are not defined in AttributeDefinitions");
            }
            mKeys.add("HASH".equals(((Map<?, ?>) o).get("KeyType")) ? 0 : mKeys.size(),
                    new AttributeDefinition(name, types.get(name)));
        }
        mDesc.put("TableName", mName);
        // The table is ACTIVE as soon as it is made, unlike DynamoDB, where a new table reports
        // CREATING first and turns ACTIVE later.
        mDesc.put("TableStatus", "ACTIVE");
        mDesc.put("CreationDateTime", System.currentTimeMillis() / 1000);
        mDesc.put("ProvisionedThroughput", Map.of("ReadCapacityUnits", 0, "WriteCapacityUnits", 0));
        mDesc.put("GlobalSecondaryIndexes", new ArrayList<>());
        update(request);
    }

    /** Takes the entries of a createTable or updateTable map. */
    void update(final Map<?, ?> request) {
        request.forEach((k, v) -> {
            if ("GlobalSecondaryIndexUpdates".equals(k)) {
                ((List<?>) v).forEach(u -> updateIndex((List<?>) u));
            } else if ("GlobalSecondaryIndexes".equals(k)) {
                ((List<?>) v).forEach(i -> addIndex((Map<?, ?>) i));
            } else if ("AttributeDefinitions".equals(k) && mDesc.containsKey(k)) {
                final Map<Object, Object> defs = new LinkedHashMap<>();
                for (Object d : (List<?>) mDesc.get(k)) {
                    defs.put(((Map<?, ?>) d).get("AttributeName"), d);
                }
                for (Object d : (List<?>) v) {
                    defs.put(((Map<?, ?>) d).get("AttributeName"), d);
                }
                mDesc.put("AttributeDefinitions", new ArrayList<>(defs.values()));
            } else {
                mDesc.put((String) k, v);
            }
        });
    }

    private void addIndex(final Map<?, ?> index) {
        final Map<Object, Object> gsi = new LinkedHashMap<>(index);
        // A new index is ACTIVE at once in this stub, while DynamoDB reports CREATING until the
        // index is built.
        gsi.put("IndexStatus", "ACTIVE");
        indexes().add(gsi);
    }

    @SuppressWarnings("unchecked")
    private List<Map<?, ?>> indexes() {
        return (List<Map<?, ?>>) mDesc.get("GlobalSecondaryIndexes");
    }

    /** One GlobalSecondaryIndexUpdates element: [CREATE, index], [UPDATE, name, throughput] or [DELETE, name]. */
    @SuppressWarnings("unchecked")
    private void updateIndex(final List<?> update) {
        if (update.get(0).equals(GSIUpdate.CREATE.mCode)) {
            addIndex((Map<?, ?>) update.get(1));
            return;
        }
        final Map<?, ?> index = indexes().stream().filter(i -> update.get(1).equals(i.get("IndexName")))
                .findFirst().orElseThrow(() -> ServerError.notFound("Index: " + update.get(1) + " not found"));
        if (update.get(0).equals(GSIUpdate.UPDATE.mCode)) {
            ((Map<Object, Object>) index).put("ProvisionedThroughput", update.get(2));
        } else {
            // The index leaves the description at once, unlike DynamoDB, which shows it as
            // DELETING for a while first.
            indexes().remove(index);
        }
    }

    /** The description, with the item count and size of now. */
    synchronized Map<String, Object> describe(final String status) {
        final Map<String, Object> desc = new LinkedHashMap<>(mDesc);
        long size = 0;
        for (Map<String, AttributeValue> item : mItems.values()) {
            for (Map.Entry<String, AttributeValue> e : item.entrySet()) {
                size += e.getKey().length() + DaxServer.encode(e.getValue()).length;
            }
        }
        // Count and size are worked out afresh on every call here, whereas DynamoDB refreshes
        // these two figures only periodically, about every six hours.
        desc.put("ItemCount", mItems.size());
        desc.put("TableSizeBytes", size);
        if (status != null) {
            desc.put("TableStatus", status);
        }
        if (indexes().isEmpty()) {
            desc.remove("GlobalSecondaryIndexes");
        }
        return desc;
    }

    /** The key bytes of an item; a missing key attribute or one of another type is an error. */
    byte[] key(final Map<String, AttributeValue> item) {
        final ByteArrayOutputStream key = new ByteArrayOutputStream();
        for (AttributeDefinition k : mKeys) {
            final AttributeValue v = item.get(k.getAttributeName());
            if (v == null || !Expression.type(v).equals(k.getAttributeType())) {
                throw ServerError.validation("One or more parameter values were invalid: Missing the key "
                        + k.getAttributeName() + " or its type is not " + k.getAttributeType());
            }
            final byte[] part = v.getS() != null ? v.getS().getBytes(StandardCharsets.UTF_8)
                    : v.getN() != null ? LexDecimal.encode(new BigDecimal(v.getN()), 0) : Expression.bytes(v.getB());
            if (key.size() == 0) {
                key.write(part.length >> 8);
                key.write(part.length);
            }
            key.writeBytes(part);
        }
        return key.toByteArray();
    }

    synchronized Map<String, AttributeValue> get(final Map<String, AttributeValue> key) {
        return mItems.get(key(key));
    }

    /** Puts the item if the condition holds, and returns the old item. */
    synchronized Map<String, AttributeValue> put(final Map<String, AttributeValue> item, final Expression condition) {
        final byte[] key = key(item);
        check(key, condition);
        return mItems.put(key, item);
    }

    /** Deletes the item if the condition holds, and returns the old item. */
    synchronized Map<String, AttributeValue> delete(final Map<String, AttributeValue> key, final Expression condition) {
        final byte[] k = key(key);
        check(k, condition);
        return mItems.remove(k);
    }

    /**
     * Updates (or makes) the item if the condition holds; returns the old item (or null), the new
     * item, and the names the update touched.
     */
    synchronized Object[] update(final Map<String, AttributeValue> key, final Expression condition,
            final Expression update) {
        final byte[] k = key(key);
        check(k, condition);
        final Map<String, AttributeValue> old = mItems.get(k);
        final Map<String, AttributeValue> item = copy(old == null ? key : old);
        final Set<String> names = update == null ? Set.of() : update.apply(old == null ? key : old, item);
        for (AttributeDefinition d : mKeys) {
            if (names.contains(d.getAttributeName())) {
                throw ServerError.validation("One or more parameter values were invalid: Cannot update attribute "
                        + d.getAttributeName() + ". This attribute is part of the key");
            }
        }
        mItems.put(k, item);
        return new Object[] {old, item, names};
    }

    /**
     * The names that order an index's items: its key, then the table key's other names; for no
     * index, the table key. An index the table doesn't have is an error.
     */
    synchronized List<String> keyNames(final String index) {
        final List<String> names = new ArrayList<>();
        if (index != null) {
            final List<Object> all = new ArrayList<>((List<?>) mDesc.getOrDefault("LocalSecondaryIndexes", List.of()));
            all.addAll(indexes());
            final Map<?, ?> ix = (Map<?, ?>) all.stream().filter(i -> index.equals(((Map<?, ?>) i).get("IndexName")))
                    .findFirst().orElseThrow(() -> ServerError.validation("The table does not have the specified index: " + index));
            for (Object o : (List<?>) ix.get("KeySchema")) {
                names.add("HASH".equals(((Map<?, ?>) o).get("KeyType")) ? 0 : names.size(),
                        (String) ((Map<?, ?>) o).get("AttributeName"));
            }
        }
        for (AttributeDefinition k : mKeys) {
            if (!names.contains(k.getAttributeName())) {
                names.add(k.getAttributeName());
            }
        }
        return names;
    }

    /** The items that have every one of names (an index holds only those), ordered by them. */
    synchronized List<Map<String, AttributeValue>> items(final List<String> names) {
        return mItems.values().stream().filter(i -> i.keySet().containsAll(names)).sorted(order(names))
                .collect(Collectors.toList());
    }

    /** Orders items or keys by the values of names, the first name first. */
    static Comparator<Map<String, AttributeValue>> order(final List<String> names) {
        return (a, b) -> {
            for (String n : names) {
                final Integer c = Expression.order(a.get(n), b.get(n));
                if (c != null && c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }

    private void check(final byte[] key, final Expression condition) {
        final Map<String, AttributeValue> old = mItems.get(key);
        if (condition != null && !condition.test(old == null ? Map.of() : old)) {
            throw ServerError.conditionFailed();
        }
    }

    /** A copy whose maps and lists, at any depth, can be changed without touching the original. */
    private static Map<String, AttributeValue> copy(final Map<String, AttributeValue> item) {
        final Map<String, AttributeValue> copy = new HashMap<>();
        item.forEach((k, v) -> copy.put(k, copy(v)));
        return copy;
    }

    private static AttributeValue copy(final AttributeValue v) {
        if (v.getM() != null) {
            return new AttributeValue().withM(new LinkedHashMap<>(copy(v.getM())));
        }
        if (v.getL() != null) {
            final List<AttributeValue> list = new ArrayList<>();
            v.getL().forEach(x -> list.add(copy(x)));
            return new AttributeValue().withL(list);
        }
        return v;
    }
}
