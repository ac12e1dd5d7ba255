package com.amazon.dax.client.utils;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Utils {
    /** Error codes of a request that timed out, or whose reply could not be decoded, on the server. */
    private static final int[] IO_TIMEOUT_CODES = {1, 37, 38, 53};
    private static final int[] DYNAMO_RESPONSE_DECODER_CODES = {1, 37, 38, 55};

    private Utils() {
    }

    /**
     * True when a write may have been applied although it failed: its reply timed out, or the
     * server failed after sending it on.
     */
    public static boolean isWriteFailureAmbiguous(final Exception e) {
        // e must not be null. A DaxServiceException is judged itself; any other exception is
        // judged by its cause, or by itself when it has no cause. Only one level is unwrapped.
        final Throwable t = e instanceof DaxServiceException || e.getCause() == null ? e : e.getCause();
        if (t instanceof DaxServiceException) {
            final int[] codes = ((DaxServiceException) t).getCodeSeq();
            // Only an exact match counts; a code sequence that is longer, shorter or merely shares
            // a prefix is not ambiguous.
            return Arrays.equals(codes, IO_TIMEOUT_CODES) || Arrays.equals(codes, DYNAMO_RESPONSE_DECODER_CODES);
        }
        // A socket timeout leaves unknown whether the write arrived; any other exception is
        // unambiguous.
        return t instanceof SocketTimeoutException;
    }

    public static String serviceEndpointsToString(final Set<ServiceEndpoint> endpoints) {
        return String.valueOf(endpoints);
    }

    /** The key attributes of an item or key, named by the table's key schema. */
    public static Map<String, AttributeValue> extractKey(final Map<String, AttributeValue> itemOrKey,
            final List<AttributeDefinition> keys) {
        // A key attribute missing from the item is stored with a null value rather than skipped.
        final Map<String, AttributeValue> key = new HashMap<>();
        for (final AttributeDefinition k : keys) {
            key.put(k.getAttributeName(), itemOrKey.get(k.getAttributeName()));
        }
        return key;
    }
}
