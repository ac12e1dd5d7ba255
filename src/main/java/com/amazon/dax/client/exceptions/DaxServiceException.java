package com.amazon.dax.client.exceptions;

import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.EndOfStreamException;
import com.amazon.dax.client.ClientTube;
import com.amazonaws.AmazonServiceException;
import java.io.IOException;
import java.util.List;

/**
 * An error reply from the server. The reply's status field is the array of error codes; the
 * message, error code, status code and, for a cancelled transaction, its reasons follow it.
 */
public class DaxServiceException extends AmazonServiceException {
    private static final long serialVersionUID = 1L;

    private final int[] mCodeSeq;

    public DaxServiceException(final String message, final String errorCode, final int statusCode, final int[] codeSeq) {
        super(message);
        setErrorCode(errorCode);
        setStatusCode(statusCode);
        mCodeSeq = codeSeq;
    }

    /**
     * Reads the whole error reply, so that the tube can be used again.
     */
    public static DaxServiceException pickException(final CborInputStream in, final ClientTube tube) throws IOException {
        if (in.fieldType() < 0) {
            // the reply ended before its status: the node closed the connection
            throw new EndOfStreamException(in);
        }
        // The status field is an int array whose header gives the count; an empty array leaves
        // codeSeq empty.
        final int[] codeSeq = new int[in.readArrayLength()];
        for (int i = 0; i < codeSeq.length; i++) {
            codeSeq[i] = in.readInt();
        }
        // These four values are read in this order. Each may be null, and a value of another type
        // fails its cast, which handleResponse treats as a read failure.
        final String message = (String) in.readObject();
        final String errorCode = (String) in.readObject();
        final Number status = (Number) in.readObject();
        // A missing status becomes 0, so isRetryable reports false.
        final int statusCode = status == null ? 0 : status.intValue();
        final List<?> cancellation = (List<?>) in.readObject();
        if (cancellation == null) {
            return new DaxServiceException(message, errorCode, statusCode, codeSeq);
        }
        // Positions 0, 1 and 2 of the cancellation list hold the reason codes, the reason messages
        // and the encoded items.
        return new DaxTransactionCanceledException(message, errorCode, statusCode, codeSeq,
                ((List<?>) cancellation.get(0)).toArray(new String[0]),
                ((List<?>) cancellation.get(1)).toArray(new String[0]),
                (byte[]) cancellation.get(2));
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getCodeSeq() {
        return mCodeSeq;
    }

    /** Server faults (status 500 and above) may succeed when tried again. */
    @Override
    public boolean isRetryable() {
        return getStatusCode() >= 500;
    }
}
