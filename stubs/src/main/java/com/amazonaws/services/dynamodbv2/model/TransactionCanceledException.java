// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonServiceException;
import java.util.List;

/**
 * Lacks the SDK's withCancellationReasons builder.
 */
public class TransactionCanceledException extends AmazonServiceException {
    private List<CancellationReason> mCancellationReasons;

    public TransactionCanceledException(String message) {
        super(message);
    }

    public List<CancellationReason> getCancellationReasons() { return mCancellationReasons; }
    public void setCancellationReasons(List<CancellationReason> cancellationReasons) { mCancellationReasons = cancellationReasons; }
}
