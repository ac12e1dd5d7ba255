// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

import com.amazonaws.AmazonServiceException;

/**
 * Extends AmazonServiceException directly, not the SDK's AmazonDynamoDBException parent.
 */
public class ConditionalCheckFailedException extends AmazonServiceException {
    public ConditionalCheckFailedException(String message) {
        super(message);
    }
}
