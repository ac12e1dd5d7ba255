// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.waiters;

/**
 * Empty, unlike the SDK's tableExists and tableNotExists waiters.
 */
public class AmazonDynamoDBWaiters {
}
