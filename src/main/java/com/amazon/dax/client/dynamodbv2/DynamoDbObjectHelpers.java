/*
 * Decodes the table description the server sends as a CBOR map into a TableDescription.
 * readTableDescription reads one object from the stream, casts it to a map, and fills the
 * description field by field. Small private helpers each turn one nested map or list into its SDK
 * type, and each one passes a missing (null) part through as null. Any entry whose value has an
 * unexpected type fails with a ClassCastException rather than being skipped.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.cbor.CborInputStream;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.StreamSpecification;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads the DynamoDB objects that table operations return.
 */
public final class DynamoDbObjectHelpers {
    private DynamoDbObjectHelpers() {
    }

    /**
     * Reads a table description: a map with text keys named as the TableDescription members
     * (key schema, attribute definitions and indexes as in createTable, CreationDateTime in epoch
     * seconds). Unknown keys are skipped.
     */
    public static TableDescription readTableDescription(final CborInputStream in) throws IOException {
        // Reads exactly one CBOR item; the stream must be positioned at a map, or the cast throws.
        final Map<?, ?> m = (Map<?, ?>) in.readObject();
        final TableDescription table = new TableDescription()
                .withTableName((String) m.get("TableName"))
                .withTableStatus((String) m.get("TableStatus"))
                .withKeySchema(keySchema(m.get("KeySchema")))
                .withProvisionedThroughput(throughput(m.get("ProvisionedThroughput")))
                .withItemCount(toLong(m.get("ItemCount")))
                .withTableSizeBytes(toLong(m.get("TableSizeBytes")));
        // Any Number type is accepted, so integer seconds and fractional seconds both decode.
        final Number created = (Number) m.get("CreationDateTime");
        if (created != null) {
            // Converts seconds to milliseconds and truncates; for example, 1.5 becomes 1500 ms and
            // 1.0009 becomes 1000 ms.
            table.setCreationDateTime(new Date((long) (created.doubleValue() * 1000)));
        }
        // The optional lists are set only when present, so an absent key leaves the field null
        // rather than an empty list.
        if (m.get("AttributeDefinitions") != null) {
            final List<AttributeDefinition> definitions = new ArrayList<>();
            for (final Object o : (List<?>) m.get("AttributeDefinitions")) {
                final Map<?, ?> d = (Map<?, ?>) o;
                // The AttributeName and AttributeType entries must be strings, or null when
                // missing.
                definitions.add(new AttributeDefinition((String) d.get("AttributeName"), (String) d.get("AttributeType")));
            }
            table.setAttributeDefinitions(definitions);
        }
        if (m.get("LocalSecondaryIndexes") != null) {
            final List<LocalSecondaryIndex> indexes = new ArrayList<>();
            for (final Object o : (List<?>) m.get("LocalSecondaryIndexes")) {
                final Map<?, ?> i = (Map<?, ?>) o;
                // A local index has no throughput of its own, unlike the global index below.
                indexes.add(new LocalSecondaryIndex().withIndexName((String) i.get("IndexName"))
                        .withKeySchema(keySchema(i.get("KeySchema"))).withProjection(projection(i.get("Projection"))));
            }
            table.setLocalSecondaryIndexes(indexes);
        }
        if (m.get("GlobalSecondaryIndexes") != null) {
            final List<GlobalSecondaryIndex> indexes = new ArrayList<>();
            for (final Object o : (List<?>) m.get("GlobalSecondaryIndexes")) {
                final Map<?, ?> i = (Map<?, ?>) o;
                indexes.add(new GlobalSecondaryIndex().withIndexName((String) i.get("IndexName"))
                        .withKeySchema(keySchema(i.get("KeySchema"))).withProjection(projection(i.get("Projection")))
                        .withProvisionedThroughput(throughput(i.get("ProvisionedThroughput"))));
            }
            table.setGlobalSecondaryIndexes(indexes);
        }
        // Only StreamEnabled and StreamViewType are read from the stream map; a missing
        // StreamEnabled leaves the Boolean null.
        final Map<?, ?> stream = (Map<?, ?>) m.get("StreamSpecification");
        if (stream != null) {
            table.setStreamSpecification(new StreamSpecification()
                    .withStreamEnabled((Boolean) stream.get("StreamEnabled"))
                    .withStreamViewType((String) stream.get("StreamViewType")));
        }
        return table;
    }

    /**
     * Each element must be a map with AttributeName and KeyType, and the list order is kept as
     * sent.
     */
    private static List<KeySchemaElement> keySchema(final Object o) {
        if (o == null) {
            return null;
        }
        final List<KeySchemaElement> keySchema = new ArrayList<>();
        for (final Object e : (List<?>) o) {
            final Map<?, ?> k = (Map<?, ?>) e;
            keySchema.add(new KeySchemaElement().withAttributeName((String) k.get("AttributeName"))
                    .withKeyType((String) k.get("KeyType")));
        }
        return keySchema;
    }

    /**
     * The NonKeyAttributes list is taken as List<String> unchecked, so a non-string element fails
     * only when it is read later.
     */
    @SuppressWarnings("unchecked")
    private static Projection projection(final Object o) {
        final Map<?, ?> p = (Map<?, ?>) o;
        return p == null ? null : new Projection().withProjectionType((String) p.get("ProjectionType"))
                .withNonKeyAttributes((List<String>) p.get("NonKeyAttributes"));
    }

    /**
     * Both capacity values go through toLong, so a missing one stays null instead of becoming
     * zero.
     */
    private static ProvisionedThroughput throughput(final Object o) {
        if (o == null) {
            return null;
        }
        final Map<?, ?> t = (Map<?, ?>) o;
        return new ProvisionedThroughput().withReadCapacityUnits(toLong(t.get("ReadCapacityUnits")))
                .withWriteCapacityUnits(toLong(t.get("WriteCapacityUnits")));
    }

    private static Long toLong(final Object o) {
        // Any Number is narrowed with longValue, so 5.9 gives 5 and values outside the long range
        // do not fail.
        return o == null ? null : ((Number) o).longValue();
    }
}
