/*
 * Builds one CBOR map that holds every TableDescription member, including nested indexes and one
 * key the reader does not know. It reads the map back with
 * DynamoDbObjectHelpers.readTableDescription and checks each field. A value placed after the map
 * shows that the reader stops exactly at the end of the description, leaving the stream at the
 * next item.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.cbor.Cbor;
import com.amazon.cbor.CborInputStream;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DynamoDbObjectHelpersTest {
    @Test
    void tableDescriptionReadsEveryMemberAndSkipsUnknownKeys() throws IOException {
        // The same key schema is reused by the table and both indexes, so each must be read as its
        // own list.
        Object keys = List.of(Map.of("AttributeName", "h", "KeyType", "HASH"), Map.of("AttributeName", "r", "KeyType", "RANGE"));
        // WriteCapacityUnits is 6 << 32 = 25769803776, beyond the int range, so it checks that the
        // value is read as a long.
        Object throughput = Map.of("ReadCapacityUnits", 5, "WriteCapacityUnits", 6L << 32, "NumberOfDecreasesToday", 0);
        byte[] b = Cbor.packMap("TableName", "t", "TableStatus", "ACTIVE", "KeySchema", keys,
                "AttributeDefinitions", List.of(Map.of("AttributeName", "h", "AttributeType", "S")),
                "ProvisionedThroughput", throughput, "ItemCount", 3, "TableSizeBytes", 70, "CreationDateTime", 1.5,
                "Unknown", Map.of("x", List.of(1)),
                "LocalSecondaryIndexes", List.of(Map.of("IndexName", "l", "KeySchema", keys,
                        "Projection", Map.of("ProjectionType", "INCLUDE", "NonKeyAttributes", List.of("p")))),
                "GlobalSecondaryIndexes", List.of(Map.of("IndexName", "g", "KeySchema", keys,
                        "Projection", Map.of("ProjectionType", "ALL"), "ProvisionedThroughput", throughput)),
                "StreamSpecification", Map.of("StreamEnabled", true, "StreamViewType", "NEW_IMAGE"));
        // One extra byte, 7, follows the map; as a CBOR small integer it reads back as 7 only if
        // the stream sits right after the description.
        byte[] withNext = Arrays.copyOf(b, b.length + 1);
        withNext[b.length] = 7;
        CborInputStream in = new CborInputStream(withNext);
        TableDescription t = DynamoDbObjectHelpers.readTableDescription(in);
        assertEquals(7, in.readInt()); // the whole description is consumed
        assertEquals("t", t.getTableName());
        assertEquals("ACTIVE", t.getTableStatus());
        assertEquals("RANGE", t.getKeySchema().get(1).getKeyType());
        // Comparing the toString form checks the attribute name and type together.
        assertEquals("[{AttributeName: h,AttributeType: S}]", t.getAttributeDefinitions().toString());
        assertEquals(5L, t.getProvisionedThroughput().getReadCapacityUnits());
        assertEquals(6L << 32, t.getProvisionedThroughput().getWriteCapacityUnits());
        assertEquals(3L, t.getItemCount());
        assertEquals(70L, t.getTableSizeBytes());
        // CreationDateTime 1.5 is read as seconds, so the Date holds 1500 milliseconds.
        assertEquals(1500L, t.getCreationDateTime().getTime());
        assertEquals("l", t.getLocalSecondaryIndexes().get(0).getIndexName());
        assertEquals(List.of("p"), t.getLocalSecondaryIndexes().get(0).getProjection().getNonKeyAttributes());
        assertEquals("h", t.getGlobalSecondaryIndexes().get(0).getKeySchema().get(0).getAttributeName());
        assertEquals("ALL", t.getGlobalSecondaryIndexes().get(0).getProjection().getProjectionType());
        assertEquals(5L, t.getGlobalSecondaryIndexes().get(0).getProvisionedThroughput().getReadCapacityUnits());
        assertEquals("NEW_IMAGE", t.getStreamSpecification().getStreamViewType());
        assertTrue(t.getStreamSpecification().getStreamEnabled());
    }
}
