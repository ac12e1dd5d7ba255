/*
 * Checks that DaxClient turns malformed requests into an AmazonServiceException with code
 * ValidationException and status 400, using a connection pool whose alloc throws. Each rejection
 * must therefore come from checks the client runs before it takes a connection. The pool is a
 * shared static, each test instance builds its own client over it, and assertValidationError
 * checks code, status and a message fragment for each bad request in turn.
 */
package com.amazon.dax.client.dynamodbv2;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.client.ClientTube;
import com.amazon.dax.client.TubePool;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Get;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.TransactGetItem;
import com.amazonaws.services.dynamodbv2.model.TransactGetItemsRequest;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Bad requests raise a validation error before a connection is asked for. */
class RequestValidationTest {
    /**
     * Any allocation fails with an AssertionError. That is not an AmazonServiceException, so
     * assertThrows in assertValidationError reports a type mismatch if a request gets as far as
     * asking for a connection. The other pool methods do nothing because no tube is ever handed
     * out.
     */
    private static final TubePool NO_CONNECTION = new TubePool() {
        @Override
        public ClientTube alloc() {
            throw new AssertionError("a connection was asked for");
        }

        @Override
        public void recycle(ClientTube tube) {
        }

        @Override
        public void reset(ClientTube tube) {
        }

        @Override
        public void close() {
        }

        @Override
        public void reapIdleTubes() {
        }
    };

    private final DaxClient mClient = new DaxClient(NO_CONNECTION, null);

    /**
     * Passes only if the call throws an AmazonServiceException with this code, status and message
     * fragment. The actual message is passed as the failure text, so a mismatch shows what was
     * really thrown.
     */
    private static void assertValidationError(String message, Runnable call) {
        AmazonServiceException e = assertThrows(AmazonServiceException.class, call::run);
        assertEquals("ValidationException", e.getErrorCode());
        assertEquals(400, e.getStatusCode());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void badRequestsFailBeforeAnythingIsSent() {
        // One key attribute, reused as the whole item in each put, so each request differs from a
        // passing one only in the part being checked.
        Map<String, AttributeValue> key = Map.of("pk", new AttributeValue().withS("a"));
        // The space in "a b" makes the table name fail the name check.
        assertValidationError("Invalid table/index name",
                () -> mClient.putItem(new PutItemRequest().withTableName("a b").withItem(key)));
        // No table name is set, and the message names the null field.
        assertValidationError("Value null at 'tableName'", () -> mClient.getItem(new GetItemRequest().withKey(key)));
        // "a <> :v" has 7 characters and each " OR a <> :v" has 11, so the expression is 7 + 400 ×
        // 11 = 4407 characters, over the 4096 limit.
        assertValidationError("Expression size has exceeded the maximum allowed size (4096)",
                () -> mClient.putItem(new PutItemRequest().withTableName("tbl").withItem(key)
                        .withConditionExpression("a <> :v" + " OR a <> :v".repeat(400))
                        .withExpressionAttributeValues(Map.of(":v", new AttributeValue().withS("x")))));
        // The expression is valid, and the error comes from the empty string set bound to :v.
        assertValidationError("An string set  may not be empty",
                () -> mClient.putItem(new PutItemRequest().withTableName("tbl").withItem(key)
                        .withConditionExpression("a <> :v")
                        .withExpressionAttributeValues(Map.of(":v", new AttributeValue().withSS(List.of())))));
        // a direct buffer has no array; the key check after the value's size still runs
        assertValidationError("contains a key that is too long",
                () -> mClient.putItem(new PutItemRequest().withTableName("tbl").withItem(key)
                        .withConditionExpression("a <> :v")
                        .withExpressionAttributeValues(Map.of(":" + "v".repeat(300),
                                new AttributeValue().withB(ByteBuffer.allocateDirect(2))))));
        // A transactional get whose key map is empty fails the check for the table's key
        // attribute.
        assertValidationError("Missing the key id in the item",
                () -> mClient.transactGetItems(new TransactGetItemsRequest().withTransactItems(
                        List.of(new TransactGetItem().withGet(new Get().withTableName("tbl").withKey(Map.of()))))));
    }
}
