// Stand-in for the SDK enum of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK enum, this stub has no fromValue(String) lookup.
 */
public enum Select {
    ALL_ATTRIBUTES, ALL_PROJECTED_ATTRIBUTES, SPECIFIC_ATTRIBUTES, COUNT
}
