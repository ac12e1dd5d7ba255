// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.model.*;
import java.util.List;
import java.util.Map;

/** Base for clients that implement only some operations; the others throw. */
public abstract class AbstractAmazonDynamoDB implements AmazonDynamoDB {
    @Override
    public void setEndpoint(String endpoint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRegion(Region region) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CreateTableResult createTable(CreateTableRequest request) {
        throw new UnsupportedOperationException();
    }

    /**
     * The SDK base forwards each shorthand overload to its request form, but here every overload
     * throws, so a subclass must override each form it uses.
     */
    @Override
    public CreateTableResult createTable(List<AttributeDefinition> attributeDefinitions,
            String table, List<KeySchemaElement> keySchema, ProvisionedThroughput pv) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateTableResult updateTable(UpdateTableRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateTableResult updateTable(String table, ProvisionedThroughput pv) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteTableResult deleteTable(DeleteTableRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteTableResult deleteTable(String table) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DescribeLimitsResult describeLimits(DescribeLimitsRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DescribeTableResult describeTable(DescribeTableRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DescribeTableResult describeTable(String table) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetItemResult getItem(GetItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetItemResult getItem(String table, Map<String, AttributeValue> key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GetItemResult getItem(String table, Map<String, AttributeValue> key, Boolean consistentRead) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchGetItemResult batchGetItem(BatchGetItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> requestItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> requestItems, String returnConsumedCapacity) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PutItemResult putItem(PutItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PutItemResult putItem(String table, Map<String, AttributeValue> item) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PutItemResult putItem(String table, Map<String, AttributeValue> item, String returnValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactGetItemsResult transactGetItems(TransactGetItemsRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactWriteItemsResult transactWriteItems(TransactWriteItemsRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchWriteItemResult batchWriteItem(BatchWriteItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BatchWriteItemResult batchWriteItem(Map<String, List<WriteRequest>> requestItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteItemResult deleteItem(DeleteItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key, String returnValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateItemResult updateItem(UpdateItemRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates) {
        throw new UnsupportedOperationException();
    }

    @Override
    public UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates, String returnValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResult query(QueryRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScanResult scan(ScanRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScanResult scan(String table, List<String> attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScanResult scan(String table, Map<String, Condition> filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScanResult scan(String table, List<String> attributes, Map<String, Condition> filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListTablesResult listTables(ListTablesRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListTablesResult listTables() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListTablesResult listTables(String exclusiveStartTableName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListTablesResult listTables(String exclusiveStartTableName, Integer limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListTablesResult listTables(Integer limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ResponseMetadata getCachedResponseMetadata(AmazonWebServiceRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }
}
