/*
 * Produces SDK exceptions from cache errors so callers see the same exception types a direct
 * DynamoDB call would raise. createValidationException builds the bad-request error used by
 * request checks such as those in DynamoDBV1Converter. translateException maps a
 * DaxServiceException to an SDK subtype and copies its code and status onto the result.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.exceptions.DaxTransactionCanceledException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.TransactionCanceledException;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

/**
 * Turns the cache's errors into the exceptions a DynamoDB caller expects.
 */
public final class ExceptionTranslator {
    private static final String VALIDATION_ERROR_CODE = "ValidationException";
    /**
     * The HTTP status for a client error, set on every validation exception.
     */
    private static final int CLIENT_ERROR_STATUS = 400;

    private ExceptionTranslator() {
    }

    /** A validation error, as the service reports one for a bad request. */
    public static AmazonServiceException createValidationException(final String message) {
        final AmazonServiceException e = new AmazonServiceException(message);
        e.setErrorCode(VALIDATION_ERROR_CODE);
        e.setStatusCode(CLIENT_ERROR_STATUS);
        return e;
    }

    /**
     * Picks the exception type by the error code of the reply; a cancelled transaction becomes a
     * TransactionCanceledException. The reply's exception is kept as the cause.
     */
    public static AmazonClientException translateException(final DaxServiceException e) {
        final String message = e.getMessage();
        final AmazonServiceException ase;
        // The type check comes before any error-code comparison, so a cancelled transaction maps
        // this way whatever its code is.
        if (e instanceof DaxTransactionCanceledException) {
            ase = new TransactionCanceledException(message);
        } else if ("ConditionalCheckFailedException".equals(e.getErrorCode())) {
            ase = new ConditionalCheckFailedException(message);
        } else if ("InternalServerError".equals(e.getErrorCode())) {
            ase = new InternalServerErrorException(message);
        } else if ("LimitExceededException".equals(e.getErrorCode())) {
            ase = new LimitExceededException(message);
        } else if ("ProvisionedThroughputExceededException".equals(e.getErrorCode())) {
            ase = new ProvisionedThroughputExceededException(message);
        } else if ("TransactionInProgressException".equals(e.getErrorCode())) {
            ase = new TransactionInProgressException(message);
        } else {
            // Any other code gets the generic type but still carries the original code, so callers
            // can tell errors apart by getErrorCode.
            ase = new AmazonServiceException(message);
        }
        ase.setErrorCode(e.getErrorCode());
        ase.setStatusCode(e.getStatusCode());
        // Each new exception is built from a message alone, so its cause is not yet set and
        // initCause succeeds.
        ase.initCause(e);
        return ase;
    }
}
