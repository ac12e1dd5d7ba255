/*
 * Checks DynamoDB request parameters on the client and throws at the first rule a request breaks.
 * Most failures are validation exceptions built by ExceptionTranslator; a null key in an
 * expression map raises AmazonClientException instead, and a null item key with a value raises
 * SdkClientException. validateExpression is the central check for expression strings, their
 * substitution maps and the ban on mixing them with legacy parameters;
 * validate(BatchGetItemRequest) calls it once per table. validateCreateTableRequest chains the
 * table-name, key-schema, attribute-definition, index-list and throughput checks. The item walk
 * drops entries whose key and value are both null from the caller's map, so later steps see the
 * reduced map.
 */
package com.amazon.dax.client.dynamodbv2;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.Select;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Only static methods and constants, so the checks share no state and can be called in any order;
 * the order inside each method decides which error a bad request reports.
 */
class RequestValidator
{
    /**
     * Character limit for each expression string; projection expressions are measured after
     * placeholder substitution, the others by raw length.
     */
    private static final int MAX_EXPRESSION_SIZE = 4096;
    /**
     * Longest allowed '#name' or ':value' placeholder key, in characters.
     */
    private static final int MAX_PARAMETER_MAP_KEY_SIZE = 255;
    /**
     * 0x200000 is 2,097,152. It caps the entry count of each substitution map and also the summed
     * character and byte size the map validators return.
     */
    private static final int MAX_PARAMETER_MAP_ENTRIES = 0x200000;
    /**
     * Cap on the total number of keys across every table of one BatchGetItem request.
     */
    private static final int MAX_READ_BATCH_SIZE = 100;
    /**
     * 400 * 1024 = 409,600, compared with simpleAttrValLength of each single attribute value, not
     * with a whole item.
     */
    private static final int BATCH_WRITE_MAX_ITEM_SIZE = 400 * 1024; //400 KB
    /**
     * Longest allowed substitution value in ExpressionAttributeNames.
     */
    private static final int MAX_ATTRIBUTENAME_SIZE = 65535;

    /**
     * Absent parameters are passed as null. Checks run in this order: the names map, the values
     * map, their combined size, Expected entries, condition and update expressions, key condition,
     * projection, filter, mixing of expression and legacy parameters, then ConditionalOperator.
     */
    static void validateExpression(String condExpr, String updExpr, String projExpr, String filterExpr, String keyCondExpr, String condOp, Map<String, ExpectedAttributeValue> expAttrVals,
                                   Map<String, AttributeValueUpdate> attrUpdates, List<String> attributesToGet, Map<String, Condition> queryFilter, Map<String, Condition> scanFilter, Map<String, Condition> keyCondition, Map<String, String> attrNames, Map<String, AttributeValue> attrVals)
    {
        //Validate expression attribute names map
        int attrNameMapSize = 0;
        // A names map needs at least one of the five expressions. The values map check below
        // leaves out the projection, so a projection alone may carry names but not values.
        if (attrNames != null)
        {
            if (condExpr == null && updExpr == null && projExpr == null && filterExpr == null && keyCondExpr == null)
            {
                throw newValidationException("ExpressionAttributeNames can only be specified when using expressions");
            }
            // The returned figure is the summed length of keys and values, not an entry count; for
            // example {"#n":"name"} adds 2 + 4 = 6.
            attrNameMapSize = validateExprAttrNames(attrNames);
            if (attrNameMapSize > MAX_PARAMETER_MAP_ENTRIES)
                throw newValidationException("ExpressionAttributeNames exceeds max size");
        }

        int attrValuesMapSize = 0;
        if (attrVals != null)
        {
            if (condExpr == null && updExpr == null && filterExpr == null && keyCondExpr == null)
            {
                throw newValidationException("ExpressionAttributeValues can only be specified when using expressions");
            }
            // Here the size is the key lengths plus simpleAttrValLength of each value, so a ":v"
            // key with the string "abc" adds 2 + 3 = 5.
            attrValuesMapSize = validateExprAttrValues(attrVals);
            if (attrValuesMapSize > MAX_PARAMETER_MAP_ENTRIES)
                throw newValidationException("ExpressionAttributeValues exceeds max size");
        }

        // Each map may pass alone and still fail here; names of 1,500,000 and values of 700,000
        // give 2,200,000, which exceeds 2,097,152.
        if ((attrNameMapSize + attrValuesMapSize) > MAX_PARAMETER_MAP_ENTRIES)
            throw newValidationException("Combined size of ExpressionAttributeNames and ExpressionAttributeValues exceeds max size");

        //Validate expected
        if (expAttrVals != null)
        {
            // An entry may give Value or AttributeValueList but not both; null entries are
            // skipped.
            for (Map.Entry<String, ExpectedAttributeValue> e : expAttrVals.entrySet())
            {
                String k = e.getKey();
                ExpectedAttributeValue v = e.getValue();
                if (v != null && v.getValue() != null && v.getAttributeValueList() != null)
                    throw newValidationException("One or more parameter values were invalid: Value and AttributeValueList cannot be used together for Attribute: " + k);
            }
        }

        //Validate condition and update expressions
        if (condExpr != null || updExpr != null)
        {
            // A condition or update expression cannot appear with AttributeUpdates,
            // ConditionalOperator or Expected.
            if (attrUpdates != null || condOp != null || expAttrVals != null)
                throw ExceptionTranslator.createValidationException("Can not use both expression and non-expression parameters in the same request");

            if (condExpr != null)
            {
                // Empty is checked before length, which counts Java chars, so 4,096 chars pass and
                // 4,097 fail.
                if (condExpr.isEmpty())
                    throw newValidationException("Invalid ConditionExpression: The expression can not be empty");
                else if (condExpr.length() > MAX_EXPRESSION_SIZE)
                    throw newValidationException("Invalid ConditionExpression: Expression size has exceeded the maximum allowed size (" + MAX_EXPRESSION_SIZE + ")");
            }
            if (updExpr != null)
            {
                if (updExpr.isEmpty())
                    throw newValidationException("Invalid UpdateExpression: The expression can not be empty");
                else if (updExpr.length() > MAX_EXPRESSION_SIZE)
                    throw newValidationException("Invalid UpdateExpression: Expression size has exceeded the maximum allowed size (" + MAX_EXPRESSION_SIZE + ")");
            }
        }

        //Validate key condition expression
        if (keyCondExpr != null)
        {
            // The key condition uses the same empty-then-length rule on its raw length.
            if (keyCondExpr.isEmpty())
                throw newValidationException("Invalid KeyConditionExpression: The expression can not be empty");
            else if (keyCondExpr.length() > MAX_EXPRESSION_SIZE)
                throw newValidationException("Invalid KeyConditionExpression: Expression size has exceeded the maximum allowed size (" + MAX_EXPRESSION_SIZE + ")");
        }

        //Validate projection expression
        if (projExpr != null)
        {
            // The length counts substituted names. "#a,#b" with #a -> "alpha" and #b -> "b" gives
            // 5 - 2 + 5 - 2 + 1 = 7.
            if (projExpr.isEmpty())
                throw newValidationException("Invalid ProjectionExpression: The expression can not be empty");
            else if (expressionLength(projExpr, attrNames) > MAX_EXPRESSION_SIZE)
                throw newValidationException("Invalid ProjectionExpression: Expression size has exceeded the maximum allowed size (" + MAX_EXPRESSION_SIZE + ")");
        }
        
        //Validate filter expression
        if (filterExpr != null)
        {
            // Filter expressions are measured raw, without substituting names.
            if (filterExpr.isEmpty())
                throw newValidationException("Invalid FilterExpression: The expression can not be empty");
            else if (filterExpr.length() > MAX_EXPRESSION_SIZE)
                throw newValidationException("Invalid FilterExpression: Expression size has exceeded the maximum allowed size (" + MAX_EXPRESSION_SIZE + ")");
        }

        //Verify no mixed parameter style for projection, filter, key condition expressions (expression and non-expressions cannot be used)
        if (projExpr != null || filterExpr != null || keyCondExpr != null)
        {
            // Both lists stay null until a parameter is found; they are built only to name the
            // clashing parameters in the error message.
            String nonExprParams = null;
            String exprParams = null;

            if (projExpr != null)
                exprParams = appendParameterName(exprParams, "ProjectionExpression");
            if (filterExpr != null)
                exprParams = appendParameterName(exprParams, "FilterExpression");
            if (keyCondExpr != null)
                exprParams = appendParameterName(exprParams, "KeyConditionExpression");

            if (attributesToGet != null)
                nonExprParams = appendParameterName(nonExprParams, "AttributesToGet");
            if (scanFilter != null)
                nonExprParams = appendParameterName(nonExprParams, "ScanFilter");
            if (queryFilter != null)
                nonExprParams = appendParameterName(nonExprParams, "QueryFilter");
            if (condOp != null)
                nonExprParams = appendParameterName(nonExprParams, "ConditionalOperator");
            // KeyConditions clashes only with a key condition expression; a request with only a
            // projection or filter expression may still carry KeyConditions.
            if (keyCondExpr != null && keyCondition != null)
                nonExprParams = appendParameterName(nonExprParams, "KeyConditions");

            // A non-null list means at least one legacy parameter appeared beside an expression.
            if (nonExprParams != null)
            {
                throw newValidationException(
                    "Can not use both expression and non-expression parameters in the same request: " + 
                    "Non-expression parameters: {" + nonExprParams + "} " + 
                    "Expression parameters: {" + exprParams + "}");
            }
        }
        
        //Validate conditional operator
        if (condOp != null)
        {
            // ConditionalOperator needs Expected, QueryFilter or ScanFilter to combine.
            if (expAttrVals == null && queryFilter == null && scanFilter == null)
            {
                throw ExceptionTranslator.createValidationException(
                    "ConditionalOperator cannot be used without Filter or Expected");
            }
            // Any present map with zero or one entry fails even if another map has more; Expected
            // of size 3 with a QueryFilter of size 1 still throws.
            if (
                ((expAttrVals != null && expAttrVals.size() <= 1) || 
                (queryFilter != null && queryFilter.size() <= 1) ||
                (scanFilter  != null && scanFilter.size()  <= 1)))
            {
                throw ExceptionTranslator.createValidationException(
                    "ConditionalOperator can only be used when Filter or Expected has two or more elements");
            }
        }
    }

    /* Expression length adjusted for any substitutions */
    private static int expressionLength(String expr, Map<String, String> subs)
    {
        // For each non-empty placeholder the method strips every occurrence from the string,
        // counts them from the length drop, and swaps their length for the value's length; a null
        // value counts as 0. Each later key is searched in the already reduced string, so a key
        // found inside another placeholder counts by map iteration order.
        if (expr == null)
            return 0;

        if (subs == null)
            return expr.length();

        int length = expr.length();

        for (Map.Entry<String, String> sub : subs.entrySet())
        {
            String from = sub.getKey();
            String to = sub.getValue();
            if (from.isEmpty())
                continue;
            String reduced = expr.replace(from, "");
            // For example expr "#a.#a" with from "#a" reduces to ".", a drop of 4, so times = 4 /
            // 2 = 2.
            int times = (expr.length() - reduced.length()) / from.length();
            length -= times * from.length();
            length += times * ((to == null) ? 0 : to.length());
            expr = reduced;
        }
        return length;
    }

    /**
     * Builds comma-separated lists, for example "ScanFilter" then "ScanFilter, QueryFilter".
     */
    private static String appendParameterName(String params, String name)
    {
        return (params == null) ? name : (params + ", " + name);
    }
    
    /**
     * Accepts one HASH element or two elements that are one HASH and one RANGE in either order. A
     * null or empty list, any other one-element type, or more than two elements is rejected, the
     * last with the list size in the message.
     */
    public static void validateCreateTableKeySchema(List<KeySchemaElement> keySchema)
    {
        if (keySchema == null)
        {
            throw ExceptionTranslator.createValidationException("No defined key schema.  A key schema containing at least a hash key must be defined for all tables");
        }

        if (keySchema.isEmpty()) {
            throw ExceptionTranslator.createValidationException("No Hash Key specified in schema.  All Dynamo DB tables must have exactly one hash key");
        } else if (keySchema.size() == 1) {
            validateNotNull(keySchema.get(0), "keySchema[0]");
            validateNotNull(keySchema.get(0).getKeyType(), "keySchema[0].keyType");
            if (!keySchema.get(0).getKeyType().equals("HASH"))
            {
                throw ExceptionTranslator.createValidationException("1 validation error detected: Value 'hash' at 'keySchema.1.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
        } else if (keySchema.size() == 2)
        {
            validateNotNull(keySchema.get(0), "keySchema[0]");
            validateNotNull(keySchema.get(1), "keySchema[1]");
            validateNotNull(keySchema.get(0).getKeyType(), "keySchema[0].keyType");
            validateNotNull(keySchema.get(1).getKeyType(), "keySchema[1].keyType");
            
            String hashKeyType;
            String rangeKeyType;
                    
            
            // If the first type is HASH the second is treated as range; if the first is RANGE they
            // are swapped; otherwise the first is treated as hash. ["RANGE","HASH"] passes,
            // ["HASH","HASH"] fails on the range, and ["RANGE","RANGE"] fails on the hash.
            if (keySchema.get(0).getKeyType().equals("HASH"))
            {
                hashKeyType = keySchema.get(0).getKeyType();
                rangeKeyType = keySchema.get(1).getKeyType();
            } else if ((keySchema.get(0).getKeyType().equals("RANGE")))
            {
                hashKeyType = keySchema.get(1).getKeyType();
                rangeKeyType = keySchema.get(0).getKeyType();
                
            }else
            {
                hashKeyType = keySchema.get(0).getKeyType();
                rangeKeyType = keySchema.get(1).getKeyType();
            }
            
            // Two bad types report both; ["X","Y"] gives hash "X" and range "Y" and the two-error
            // message.
            if (!hashKeyType.equals("HASH") && !rangeKeyType.equals("RANGE"))
            {
                throw ExceptionTranslator.createValidationException("2 validation errors detected: Value '" + hashKeyType + "' at 'keySchema.1.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]; Value '" + rangeKeyType + "' at 'keySchema.2.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
            else if (!hashKeyType.equals("HASH"))
            {
                throw ExceptionTranslator.createValidationException("1 validation error detected: Value '" + hashKeyType + "' at 'keySchema.1.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }else if (!rangeKeyType.equals("RANGE"))
            {
                throw ExceptionTranslator.createValidationException("1 validation error detected: Value '" + rangeKeyType + "' at 'keySchema.2.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
            
        }
        else 
        {
            throw ExceptionTranslator.createValidationException(keySchema.size() + " validation errors detected: Value 'keySchema' failed to satisfy constraint: Member must have length less than or equal to 2");
        }
    }   
    
    /**
     * Each table needs a non-empty name and a non-null, non-empty key list. The total key count,
     * expression rules and names-map sizes are checked across tables.
     */
    public static void validate(BatchGetItemRequest request)
    {
        Map<String,KeysAndAttributes> requestItems = request.getRequestItems();
        if (requestItems == null)
        {
            throw newValidationException("1 validation error detected: Value null at 'requestItems' failed to satisfy constraint: Member must not be null");
        }
        // validate the keys in each requestitem, the attributesToGet, and expression attribute names
        boolean foundAttrsToGet = false;
        boolean foundProjExpr = false;
        boolean foundAttrNames = false;
        boolean isEmpty = true;

        int attrNamesMapSize = 0;
        int batchSize = 0;
        for (Map.Entry<String,KeysAndAttributes> tableAndRequest : requestItems.entrySet())
        {
            String tableName = tableAndRequest.getKey();
            validateTableName(tableName);
            KeysAndAttributes kaas = tableAndRequest.getValue();
            if (kaas == null)
            {
                throw newValidationException("Request can not be null for table " + tableName);
            }
            if (kaas.getKeys() == null)
            {
                throw newValidationException("Keys can not be null for table " + tableName);
            }
            if (kaas.getKeys().isEmpty())
            {
                throw newValidationException("Keys can not be empty for table " + tableName);
            }

            // The count runs across tables; 60 keys for one table and 50 for the next fail while
            // the second is processed, at 110.
            batchSize += kaas.getKeys().size();
            
            if (batchSize > MAX_READ_BATCH_SIZE)
            {
                throw newValidationException("Batch size should be less than 100");
            }

            // Per table, this checks the projection length, that names come with a projection, and
            // that the projection and AttributesToGet are not both given.
            validateExpression(null, null, kaas.getProjectionExpression(), null, null, null, null, null, kaas.getAttributesToGet(), null, null, null, kaas.getExpressionAttributeNames(), null);

            // Any entry that reaches here marks the request as not empty, because the earlier
            // steps either throw or fall through.
            isEmpty = false;

            List<String> attrsToGet = kaas.getAttributesToGet();
            String projExpr = kaas.getProjectionExpression();
            Map<String,String> attrNames = kaas.getExpressionAttributeNames();
            // The flags accumulate over tables, so AttributesToGet on one table and a projection
            // or names on another also fail once both are seen.
            foundAttrsToGet |= (attrsToGet != null);
            foundProjExpr |= (projExpr != null);

            if (attrNames != null)
            {
                foundAttrNames = true;
                // The names map was already checked inside validateExpression; here its size is
                // added to a total over all tables and compared with the limit.
                attrNamesMapSize += validateExprAttrNames(attrNames);
                if (attrNamesMapSize > MAX_PARAMETER_MAP_ENTRIES)
                    throw newValidationException("ExpressionAttributeNames exceeds max size");
            }

            if (foundAttrsToGet && (foundProjExpr || foundAttrNames))
            {
                throw newValidationException(
                        "Can not use both expression and non-expression parameters in the same request"
                );
            }
        }
        // Only an empty requestItems map reaches this with isEmpty still true.
        if (isEmpty)
        {
            throw newValidationException("1 validation error detected: Value null at 'requestItems' failed to satisfy constraint: Member must not be null");
        }
    }
    
    /**
     * Select.valueOf on the trimmed text throws IllegalArgumentException for a name outside the
     * enum. A null projection or null select skips the check.
     */
    public static void checkAndThrowIfSelectIsInvalidForProjectionExpression(String projectionExpression, String select)
    {
        //projection expression is allowed to be used only when the select is SPECIFIC_ATTRIBUTES
        if (projectionExpression != null && 
                select != null &&
                        !(Select.SPECIFIC_ATTRIBUTES.equals(Select.valueOf(select.trim()))))
        {
            throw ExceptionTranslator.createValidationException("Cannot specify the ProjectionExpression when selecet is not SPECIFIC_ATTRIBUTES");
        }
    }
    
    /**
     * A null ComparisonOperator is rejected, and the message names the key it belongs to.
     */
    public static void validateComparisonOperator(String compOp, String keyName)
    {
        if (null == compOp)
        {
            throw ExceptionTranslator.createValidationException("One or more parameter values were invalid: AttributeValueList can only be used with a ComparisonOperator for Attribute: "
                    + keyName);
        }
    }
    /**
     * checks if select and attributesToget are valid
     */
    public static void checkAndThrowIfSelectIsInvalidForAttributestoGet(List<String> attributesToGet, String select, String projectionExpression)
    {
        // A null select skips both rules.
        if (null != select)
        {
            if (Select.SPECIFIC_ATTRIBUTES.equals(Select.valueOf(select.trim())))
            {
                // SPECIFIC_ATTRIBUTES needs a non-blank projection or a non-empty AttributesToGet;
                // any other Select rejects AttributesToGet, even an empty list.
                if ((null == projectionExpression || projectionExpression.trim().length() < 1) &&
                        (null == attributesToGet || attributesToGet.size() < 1))
                {
                    throw ExceptionTranslator.createValidationException("Must specify the AttributesToGet or ProjectionExpression when choosing to get SPECIFIC_ATTRIBUTES");
                }
            }
            else if (null != attributesToGet)
            {
                throw ExceptionTranslator.createValidationException(
                        "Cannot specify the AttributesToGet when choosing to get " + select);
            }
        }
    }

    /**
     * Name, key schema and attribute definitions must be present. A null index list or null
     * throughput is accepted, but an empty index list or zero throughput is not.
     */
    public static void validateCreateTableRequest(CreateTableRequest request)
    {
        validateTableName(request.getTableName());
        validateCreateTableKeySchema(request.getKeySchema());
        validateAttributeDefinitions(request.getAttributeDefinitions());
        validateListNotEmpty(request.getLocalSecondaryIndexes(), "localSecondaryIndexList");
        validate(request.getProvisionedThroughput());
    }

    /**
     * A local index must be non-null and carry a projection.
     */
    public static void validateLocalSecondaryIndex(LocalSecondaryIndex lsi)
    {
        validateNotNull(lsi, "localSecondaryIndex");
        validateNotNull(lsi.getProjection(), "projection");
    }

    /**
     * A global index must be non-null with a projection; its throughput is range-checked only when
     * set.
     */
    public static void validateGlobalSecondaryIndex(GlobalSecondaryIndex gsi)
    {
        validateNotNull(gsi, "globalSecondaryIndex");
        validate(gsi.getProvisionedThroughput());
        validateNotNull(gsi.getProjection(), "projection");
    }

    public static void validateTableName(String tableName)
    {
        validateTableName(tableName, "tableName");
    }

    /**
     * The key names the field in the message; an empty string gets the same "null" wording.
     */
    public static void validateTableName(String tableName, String key)
    {
        if (tableName == null || tableName.isEmpty())
        {
            throw newValidationException("Value null at '"+key+"' failed to satisfy constraint: Member must not be null");
        }
    }

    /**
     * Null throughput is skipped; otherwise both read and write units must be present and at least
     * 1.
     */
    public static void validate(ProvisionedThroughput pt) {
        if (pt != null) {
            validateProvisionedThroughputValue("read", pt.getReadCapacityUnits());
            validateProvisionedThroughputValue("write", pt.getWriteCapacityUnits());
        }
    }

    /**
     * Null means no limit; 0 and negatives are rejected.
     */
    public static void validateLimit(Integer limit) {
        if (limit != null && limit <= 0)
            throw ExceptionTranslator.createValidationException("Limit must be a positive integer");
    }
    
    /**
     * A write request must carry exactly one of a put or a delete.
     */
    public static void validate(WriteRequest writeRequest){
        if (writeRequest.getPutRequest() != null && writeRequest.getDeleteRequest() != null)
            throw newValidationException("Both delete and put request cannot be set");
        if (writeRequest.getPutRequest() == null && writeRequest.getDeleteRequest() == null)
            throw newValidationException("Both delete and put request cannot be empty");
    }

    /**
     * The direction is spliced into the field name, so "read" reports
     * 'provisionedThroughput.readCapacityUnits'.
     */
    private static void validateProvisionedThroughputValue(String direction, Long throughPut)
    {
        if (throughPut == null) {
            throw newValidationException("1 validation error detected: Value null at 'provisionedThroughput' failed to satisfy constraint: Member must not be null");
        } 
        else if (throughPut < 1)
        
            throw newValidationException("1 validation error detected: Value '" + throughPut + "' at 'provisionedThroughput." + direction + "CapacityUnits' failed to satisfy constraint: Member must have value greater than or equal to 1 ");
    }

    /**
     * NONE and ALL_OLD return at once; any other value fails for CHECK, PUT and DELETE, and every
     * other operation falls through to the default case.
     */
    static void validateReturnValue(DynamoNumerals.ReturnValue rv, DynamoNumerals.Operation op) {
        if (rv == DynamoNumerals.ReturnValue.NONE || rv == DynamoNumerals.ReturnValue.ALL_OLD)
            return;
        switch(op) {
            case CHECK : throw newValidationException("ReturnValues can only be ALL_OLD or NONE: Check");
            case PUT : throw newValidationException("ReturnValues can only be ALL_OLD or NONE: Put");
            case DELETE : throw newValidationException("ReturnValues can only be ALL_OLD or NONE: Delete");  
            default : break;
        }
    }

    /**
     * Only the attribute count is compared with the number of key definitions, so a
     * three-attribute key against a two-key schema fails. Names are not matched, and keys must be
     * non-null.
     */
    static void validateKey(Map<String,AttributeValue> item,List<AttributeDefinition> keys)
    {
        if (item == null)
        {
            throw ExceptionTranslator.createValidationException("Value null at 'item' failed to satisfy constraint: Member must not be null");
        }
        else
        {
            int itemSize = item.size();
            // check item attribute count is equal to key attribute count
            if (!(itemSize == keys.size()))
            {
                throw ExceptionTranslator.createValidationException("The number of conditions on the keys is invalid");
            }
        }
    }

    /**
     * A null item is rejected with its value spliced in as "null", and an empty item is rejected
     * as missing its key. Otherwise the values are walked recursively.
     */
    public static void validateTransactItem(Map<String,AttributeValue> item, String key)
    {
        if (item == null)
        {
            throw newValidationException("1 validation error detected: Value " + item + " at '" + key + "' failed to satisfy constraint: Member must not be null");
        }
        else if (item.isEmpty())
        {
            throw newValidationException("One or more parameter values were invalid: Missing the key id in the item");
        }
        else
        {
            validateItem(item);
        }
    }
    /**
     * Walks the map through its iterator so it can remove entries in place; the map passed in must
     * support Iterator.remove.
     */
    private static void validateItem(Map<String,AttributeValue> item) {

        for (Iterator<Map.Entry<String,AttributeValue>> it = item.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String,AttributeValue> entry = it.next();
            // A null key with a value throws SdkClientException; a null key with a null value is
            // removed from the caller's map, and the null value then passes
            // validateAttributeValue.
            if (entry.getKey() == null) {
                if (entry.getValue() != null)
                    throw new SdkClientException("Unable to marshall request to JSON: Unable to marshall request to JSON: Unable to marshall request to JSON: Unable to marshall request to JSON");
                else {
                    /* For the scenario where we get a null key and null value, we drop the key/value */
                    it.remove();
                } 
            }
            validateAttributeValue(entry.getValue());
        }
    }

    /**
     * Only the first non-null of SS, BS, NS, M and L is examined, in that order. S, N, B, BOOL and
     * NULL values pass unchecked, and a null value is accepted.
     */
    private static void validateAttributeValue(AttributeValue attr) {
        if (attr == null)
            return;

        if (attr.getSS() != null)
        {
            // A string set must be non-empty with no null member; binary and number sets below are
            // checked only for emptiness.
            if (attr.getSS().size() == 0)
                throw newValidationException("One or more parameter values were invalid: An string set  may not be empty");
            for (String s : attr.getSS()) {
                if (s == null)
                    throw newValidationException("One or more parameter values were invalid: An string set may not have a null string as a member");
            }
        } 
        else if (attr.getBS() != null)
        {
             if (attr.getBS().size() == 0) {
                throw newValidationException("One or more parameter values were invalid: Binary sets should not be empty");
            }
        } 
        else if (attr.getNS() != null)
        {
            if (attr.getNS().size() == 0) {
                throw newValidationException("One or more parameter values were invalid: An number set  may not be empty");
            }
        }
        else if (attr.getM() != null)
        {
            Map<String, AttributeValue> m = attr.getM();
            // Nested maps reuse validateItem, so null-key, null-value pairs inside them are
            // removed too.
            validateItem(m);
        } 
        else if (attr.getL() != null)
        {
            // List elements are checked one by one at any depth.
            for (AttributeValue av : attr.getL()) {
                validateAttributeValue(av);
            }
        }
    }

    /**
     * The item must be non-null and non-empty. Each attribute is compared with the limit on its
     * own, so two 300 KB strings pass, and M, L, SS and NS values count as 0.
     */
    public static void validateBatchWriteItem(Map<String,AttributeValue> item)
    {
        if (item == null || item.isEmpty())
        {
            throw newValidationException("1 validation error detected. Value " + item + " at 'item' failed to satisfy constraint: Item must not be null");
        }
        for (Map.Entry<String,AttributeValue> e: item.entrySet())
        {
            int size = simpleAttrValLength(e.getValue());
            if (size > BATCH_WRITE_MAX_ITEM_SIZE)
            {
                throw newValidationException("Item size has exceeded the maximum allowed size");
            }
        }
    }
    
    /**
     * The list must be non-empty, and each definition needs a non-empty name and a non-null type.
     */
    public static void validateAttributeDefinitions(List<AttributeDefinition> attributeDefinitions)
    {
        if (attributeDefinitions == null || attributeDefinitions.isEmpty())
        {
            throw newValidationException("1 validation error detected. Value " + attributeDefinitions + " at 'attributeDefinitions' failed to satisfy constraint: The list must not be null or empty.");
        }
                
        for (AttributeDefinition attributeDefinition: attributeDefinitions)
        {
            validateNotNull(attributeDefinition, "attributeDefinition");
            validateStringNotNullOrEmpty(attributeDefinition.getAttributeName(), "attributeDefinition.attributeName");
            validateNotNull(attributeDefinition.getAttributeType(), "attributeDefinition.attributeType");
        }
    }

    /**
     * A null list is allowed; only an empty one is rejected.
     */
    private static <T> void validateListNotEmpty(List<T> list, String listName) {
        if (list != null && list.isEmpty()) {
            throw newValidationException("1 validation error detected. The list " + listName + "is empty. Failed to satisfy constraint: List must not be empty.");
        }
    }

    public static void validateNotNull(Object obj, String itemName) {
        if (obj == null){
            throw newValidationException("1 validation error detected. Value null at '" + itemName + "'. Failed to satisfy constraint: Item must not be null.");
        }
    }

    private static void validateStringNotNullOrEmpty(String str, String itemName) {
        if (str == null || str.isEmpty()){
            throw newValidationException("1 validation error detected. Value " + str + " at '" + itemName + "'. Failed to satisfy constraint: Item must not be null or empty.");
        }
    }

    /**
     * Returns the summed key and value length. Value rules run before key rules, so an entry with
     * both a bad value and a bad key reports the value.
     */
    private static int validateExprAttrNames(Map<String,String> attrNames)
    {
        int attrNameMapSize = 0;

        if (attrNames.isEmpty())
            throw newValidationException("ExpressionAttributeNames must not be empty");

        // Uses >=, so a map of exactly 2,097,152 entries fails here, while the size sum in the
        // caller must exceed that number to fail.
        if (attrNames.size() >= MAX_PARAMETER_MAP_ENTRIES)
            throw newValidationException("ExpressionAttributeNames exceeds max size");

        for (Map.Entry<String,String> e: attrNames.entrySet())
        {
            String k = e.getKey();
            // A null key raises AmazonClientException, not a validation exception.
            if (k == null) 
                throw new AmazonClientException("ExpressionAttributeNames contains invalid key: null");

            String v = e.getValue();
            attrNameMapSize += k.length();
            // A null value adds nothing here but is rejected by the last branch below once its key
            // passes.
            if (v == null)
                attrNameMapSize += 0;
            else if (v.isEmpty())
                throw newValidationException("ExpressionAttributeNames contains invalid value: for key " + k);
            else if (v.length() > MAX_ATTRIBUTENAME_SIZE)
                throw newValidationException("Member must have length less than or equal to 65535, Member must have length greater than or equal to 0");
            else
                attrNameMapSize += v.length();

            // Keys must be non-empty, start with '#' and be at most 255 chars.
            if (k.isEmpty())
                throw newValidationException("ExpressionAttributeNames contains invalid key: The expression attribute map contains an empty key");
            else if (k.charAt(0) != '#')
                throw newValidationException("Syntax error, ExpressionAttributeNames contains invalid key: \"" +  k + "\"");
            else if (k.length() > MAX_PARAMETER_MAP_KEY_SIZE)
                throw newValidationException("ExpressionAttributeNames contains invalid key: The expression attribute map contains a key that is too long");
            else if (v == null || v.isEmpty())
                throw newValidationException("ExpressionAttributeNames must not be empty");
            
        }
        return attrNameMapSize;
    }

    /**
     * Returns the summed key length plus simpleAttrValLength of each value. Keys must be
     * non-empty, start with ':' and be at most 255 chars.
     */
    private static int validateExprAttrValues(Map<String,AttributeValue> attrVals) {

        int attrValuesMapSize = 0;

        if (attrVals.isEmpty())
        {
            throw newValidationException("ExpressionAttributeValues must not be empty");
        }

        if (attrVals.size() >= MAX_PARAMETER_MAP_ENTRIES)
            throw newValidationException("ExpressionAttributeValues exceeds max size");

        for (Map.Entry<String,AttributeValue> e : attrVals.entrySet())
        {
            String k = e.getKey();
            if (k == null) 
                throw new AmazonClientException("ExpressionAttributeValues contains invalid key: null");

            // The size is added before the key is checked, but any bad key throws, so the total is
            // used only when every key passes.
            attrValuesMapSize += k.length();
            attrValuesMapSize += simpleAttrValLength(e.getValue());
            if (k.isEmpty())
                throw newValidationException("ExpressionAttributeValues contains invalid key: The expression attribute map contains an empty key");
            else if (!k.startsWith(":"))
                throw newValidationException("Syntax error, ExpressionAttributeValues contains invalid key: \"" +  k + "\"");
            else if (k.length() > MAX_PARAMETER_MAP_KEY_SIZE)
                throw newValidationException("ExpressionAttributeValues contains invalid key: The expression attribute map contains a key that is too long");
            // Set and nested rules apply to each value, and null-key, null-value pairs inside
            // nested maps are removed in place.
            validateAttributeValue(e.getValue());
        }

        return attrValuesMapSize;
    }

    /**
     * All validation failures here go through this single factory.
     */
    private static AmazonServiceException newValidationException(String message) 
    {
        return ExceptionTranslator.createValidationException(message);
    }

    /**
     * Approximate size of one value. S and N count characters, B counts the bytes remaining in its
     * buffer, and BS sums them over its buffers. Every other type counts as 0.
     */
    private static int simpleAttrValLength(AttributeValue v)
    {
        if (v == null)
            return 0;
        // The first non-null of S, B, N and BS decides the size. For example "abc" gives 3, and
        // remaining() counts the bytes between the buffer's position and its limit.
        if (v.getS() != null)
            return v.getS().length();
        if (v.getB() != null)
            return v.getB().remaining();
        if (v.getN() != null)
            return v.getN().length();
        if (v.getBS() != null) {
            // Two binary-set buffers with 10 and 5 bytes remaining give 15.
            int size = 0;
            for (ByteBuffer bb : v.getBS()) {
                size += bb.remaining();
            }
            return size;
        }
        return 0;
    }
}
