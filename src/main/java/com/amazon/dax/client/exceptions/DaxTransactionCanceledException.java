package com.amazon.dax.client.exceptions;

/**
 * An error reply for a cancelled transaction: one reason code and message per request item,
 * and the items the reasons return, as CBOR values back to back.
 */
public class DaxTransactionCanceledException extends DaxServiceException {
    private static final long serialVersionUID = 1L;

    private final String[] mReasonCodes;
    private final String[] mReasonMsgs;
    private final byte[] mReasonItems;

    public DaxTransactionCanceledException(final String message, final String errorCode, final int statusCode,
            final int[] codeSeq, final String[] reasonCodes, final String[] reasonMsgs, final byte[] reasonItems) {
        super(message, errorCode, statusCode, codeSeq);
        // Arrays are stored and returned as given. Codes and messages run in parallel, one entry
        // per request item, so index i of each describes the same item.
        mReasonCodes = reasonCodes;
        mReasonMsgs = reasonMsgs;
        mReasonItems = reasonItems;
    }

    public String[] getReasonCodes() {
        return mReasonCodes;
    }

    public String[] getReasonMsgs() {
        return mReasonMsgs;
    }

    public byte[] getReasonItems() {
        return mReasonItems;
    }
}
