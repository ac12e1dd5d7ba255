// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonServiceException;

public class TransactionInProgressException extends AmazonServiceException {
    public TransactionInProgressException(String message) {
        super(message);
    }
}
