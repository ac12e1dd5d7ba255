package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import java.util.List;

/**
 * A client of the cache: the item and table operations, plus the calls that only the cache
 * answers (key schemas, attribute lists and cluster discovery).
 */
public interface AmazonDaxClient extends AmazonDynamoDB {
    void setRegion(String region);

    List<AttributeDefinition> defineKeySchema(String tableName) throws AmazonClientException;

    Long defineAttributeListId(List<String> attributeNames, List<String> keyNames) throws AmazonClientException;

    Long defineAttributeListId(List<String> attributeNames) throws AmazonClientException;

    List<String> defineAttributeList(Long attributeListId) throws AmazonClientException;

    /**
     * Source calls this on a short-lived client for each resolved address. There, a null or empty
     * list counts as no answer, and the next address is tried.
     */
    List<ServiceEndpoint> endpoints() throws AmazonClientException;

    List<Integer> services() throws AmazonClientException;

    List<Integer> methods(int serviceId) throws AmazonClientException;
}
