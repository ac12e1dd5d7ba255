// Stand-in for the SDK interface of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.model.*;
import java.util.List;
import java.util.Map;

/** The item and table operations of the database client. */
public interface AmazonDynamoDB {
    void setEndpoint(String endpoint);
    void setRegion(Region region);
    CreateTableResult createTable(CreateTableRequest request);
    CreateTableResult createTable(List<AttributeDefinition> attributeDefinitions,
            String table, List<KeySchemaElement> keySchema, ProvisionedThroughput pv);
    UpdateTableResult updateTable(UpdateTableRequest request);
    UpdateTableResult updateTable(String table, ProvisionedThroughput pv);
    DeleteTableResult deleteTable(DeleteTableRequest request);
    DeleteTableResult deleteTable(String table);
    DescribeLimitsResult describeLimits(DescribeLimitsRequest request);
    DescribeTableResult describeTable(DescribeTableRequest request);
    DescribeTableResult describeTable(String table);
    GetItemResult getItem(GetItemRequest request);
    GetItemResult getItem(String table, Map<String, AttributeValue> key);
    GetItemResult getItem(String table, Map<String, AttributeValue> key, Boolean consistentRead);
    BatchGetItemResult batchGetItem(BatchGetItemRequest request);
    BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> requestItems);
    BatchGetItemResult batchGetItem(Map<String, KeysAndAttributes> requestItems, String returnConsumedCapacity);
    PutItemResult putItem(PutItemRequest request);
    PutItemResult putItem(String table, Map<String, AttributeValue> item);
    PutItemResult putItem(String table, Map<String, AttributeValue> item, String returnValues);
    TransactGetItemsResult transactGetItems(TransactGetItemsRequest request);
    TransactWriteItemsResult transactWriteItems(TransactWriteItemsRequest request);
    BatchWriteItemResult batchWriteItem(BatchWriteItemRequest request);
    BatchWriteItemResult batchWriteItem(Map<String, List<WriteRequest>> requestItems);
    DeleteItemResult deleteItem(DeleteItemRequest request);
    DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key);
    DeleteItemResult deleteItem(String table, Map<String, AttributeValue> key, String returnValues);
    UpdateItemResult updateItem(UpdateItemRequest request);
    UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates);
    UpdateItemResult updateItem(String table, Map<String, AttributeValue> key,
            Map<String, AttributeValueUpdate> attributeUpdates, String returnValues);
    QueryResult query(QueryRequest request);
    ScanResult scan(ScanRequest request);
    ScanResult scan(String table, List<String> attributes);
    ScanResult scan(String table, Map<String, Condition> filter);
    ScanResult scan(String table, List<String> attributes, Map<String, Condition> filter);
    ListTablesResult listTables(ListTablesRequest request);
    ListTablesResult listTables();
    ListTablesResult listTables(String exclusiveStartTableName);
    ListTablesResult listTables(String exclusiveStartTableName, Integer limit);
    ListTablesResult listTables(Integer limit);
    ResponseMetadata getCachedResponseMetadata(AmazonWebServiceRequest request);
    void shutdown();
}
