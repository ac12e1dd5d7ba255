/*
 * Checks which translated errors ReadRetryHandler and WriteRetryHandler accept for retry, that the
 * retry count limits the number of attempts, and how DaxBackoffStrategy delays grow and stop at a
 * cap. reply builds a DaxServiceException from an error code, status and code list and passes it
 * through ExceptionTranslator. The handlers therefore see the same exception types the client
 * raises.
 */
package com.amazon.dax.client.retry;

import static org.junit.jupiter.api.Assertions.*;

import com.amazon.dax.client.dynamodbv2.ExceptionTranslator;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

class RetryHandlerTest {
    private static AmazonClientException reply(String errorCode, int status, int... codes) {
        return ExceptionTranslator.translateException(new DaxServiceException("m", errorCode, status, codes));
    }

    @Test
    void readsAndWritesRetryOnlyWhatMaySucceedLater() {
        // Both handlers allow 2 retries with the default backoff.
        RetryHandler read = new ReadRetryHandler(new DaxBackoffStrategy(), 2);
        RetryHandler write = new WriteRetryHandler(new DaxBackoffStrategy(), 2);
        AmazonClientException throttled = reply("ThrottlingException", 400, 4, 37, 44);
        AmazonClientException internal = reply("InternalServerError", 500, 1, 37, 38, 50);
        AmazonClientException conditionFailed = reply("ConditionalCheckFailedException", 400, 4, 37, 42);
        AmazonClientException connectionLost = new AmazonClientException(new IOException("reset"));
        // These five cases get the same answer from both handlers; the difference between reads
        // and writes is checked after the loop.
        for (RetryHandler h : new RetryHandler[] {read, write}) {
            assertTrue(h.isRetryable(throttled));
            assertTrue(h.isRetryable(internal));
            assertTrue(h.isRetryable(connectionLost));
            assertFalse(h.isRetryable(conditionFailed));
            assertFalse(h.isRetryable(ExceptionTranslator.createValidationException("bad")));
        }
        // A transaction still in progress may be retried as a write.
        assertTrue(write.isRetryable(new TransactionInProgressException("busy")));
        // a write that may already have been applied is never repeated, even when throttled
        assertFalse(write.isRetryable(reply("ThrottlingException", 400, 1, 37, 38, 53)));
        // The same read timeout is refused for writes but accepted for reads.
        assertFalse(write.isRetryable(new AmazonClientException(new SocketTimeoutException("read timed out"))));
        assertTrue(read.isRetryable(new AmazonClientException(new SocketTimeoutException("read timed out"))));
    }

    @Test
    void retryCountIsHonoured() {
        RetryHandler h = new ReadRetryHandler(new DaxBackoffStrategy(), 2);
        AmazonClientException throttled = reply("ThrottlingException", 400, 4, 37, 44);
        // With 2 retries, the loop makes the first attempt plus two retries, 3 in all. canRetry
        // turns false after the third failure, and lastException keeps the final error.
        int attempts = 0;
        do {
            h.beforeRequest();
            attempts++;
            h.onException(throttled);
        } while (h.canRetry());
        assertEquals(3, attempts);
        assertSame(throttled, h.lastException());

        // A new handler, because the old one has used up its retries. A validation error is not
        // retryable, so canRetry is false after one attempt.
        h = new ReadRetryHandler(new DaxBackoffStrategy(), 2);
        h.beforeRequest();
        h.onException(ExceptionTranslator.createValidationException("bad"));
        assertFalse(h.canRetry());
    }

    @Test
    void backoffGrowsAndIsCapped() {
        DaxBackoffStrategy s = new DaxBackoffStrategy();
        long previous = 0;
        // Delays rise strictly for attempts 0 through 5.
        for (int i = 0; i < 6; i++) {
            assertTrue(s.delayBeforeNextRetry(i) > previous);
            previous = s.delayBeforeNextRetry(i);
        }
        // From attempt 20 up to Integer.MAX_VALUE the delay stays at 7000, so a huge attempt count
        // still yields the cap instead of an overflowed value.
        assertEquals(7000, s.delayBeforeNextRetry(20));
        assertEquals(7000, s.delayBeforeNextRetry(Integer.MAX_VALUE));
    }
}
