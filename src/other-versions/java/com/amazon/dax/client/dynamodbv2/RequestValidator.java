/*
 * Validates DynamoDB request parameters on the client before a request is sent, using only static
 * methods, fixed limits and no shared state. Each check throws at the first problem it finds,
 * mostly with a validation exception built by createValidationException; a null key in an
 * expression map instead throws AmazonClientException. validateExpression is the central check: it
 * sizes the expression attribute maps through validateExprAttrNames and validateExprAttrValues,
 * measures each expression, and rejects requests that mix expressions with the older parameters.
 * The BatchGetItem check runs it once per table and adds cross-table totals; the table-creation,
 * key-schema, throughput and write-request checks stand on their own.
 */
package com.amazon.dax.client.dynamodbv2;

import static com.amazon.dax.client.dynamodbv2.ExceptionTranslator.createValidationException;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.Select;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class RequestValidator
{
    /**
     * Compared with String.length() of each expression, so it counts UTF-16 chars; the projection
     * expression is measured after name substitution instead.
     */
    private static final int MAX_EXPRESSION_SIZE = 4096;
    private static final int MAX_PARAMETER_MAP_KEY_SIZE = 255;
    /**
     * Used both as a bound on the entry count of each expression map and as a bound on the summed
     * character lengths of keys and values.
     */
    private static final int MAX_PARAMETER_MAP_ENTRIES = 2097152;
    /**
     * Bound on the total number of keys across all tables of one BatchGetItem request.
     */
    private static final int MAX_READ_BATCH_SIZE = 100;
    /**
     * validateBatchWriteItem compares this against the length of each attribute value on its own,
     * not against the item as a whole.
     */
    private static final int BATCH_WRITE_MAX_ITEM_SIZE = 409600;
    /**
     * Maximum length of a single value in ExpressionAttributeNames.
     */
    private static final int MAX_ATTRIBUTENAME_SIZE = 65535;

    /**
     * Accepts every expression and legacy parameter of any request type; callers pass null for
     * those that do not apply, as the BatchGetItem check does. Order: map validity and sizes,
     * Expected entries, condition/update rules, remaining expression lengths, the mixing check,
     * then ConditionalOperator. It returns normally only when every check passes.
     */
    static void validateExpression(String condExpr, String updExpr, String projExpr, String filterExpr, String keyCondExpr,
                                   String condOp, Map<String, ExpectedAttributeValue> expAttrVals, Map<String, AttributeValueUpdate> attrUpdates,
                                   List<String> attributesToGet, Map<String, Condition> queryFilter, Map<String, Condition> scanFilter,
                                   Map<String, Condition> keyCondition, Map<String, String> attrNames,
                                   Map<String, AttributeValue> attrVals)
    {
      // Holds the summed character lengths returned by validateExprAttrNames, not the number of
      // entries.
      int attrNameMapSize = 0;
      if (attrNames != null)
      {
        // Names may accompany any of the five expressions, including a projection expression on
        // its own.
        if (condExpr == null && updExpr == null && projExpr == null && filterExpr == null && keyCondExpr == null)
        {
          throw newValidationException("ExpressionAttributeNames can only be specified when using expressions");
        }
        attrNameMapSize = validateExprAttrNames(attrNames);
        if (attrNameMapSize > MAX_PARAMETER_MAP_ENTRIES)
        {
          throw newValidationException("ExpressionAttributeNames exceeds max size");
        }
      }
      int attrValuesMapSize = 0;
      if (attrVals != null)
      {
        // projExpr is not in this list, so a request with only a projection expression and any
        // attribute values is rejected.
        if (condExpr == null && updExpr == null && filterExpr == null && keyCondExpr == null)
        {
          throw newValidationException("ExpressionAttributeValues can only be specified when using expressions");
        }
        attrValuesMapSize = validateExprAttrValues(attrVals);
        if (attrValuesMapSize > MAX_PARAMETER_MAP_ENTRIES)
        {
          throw newValidationException("ExpressionAttributeValues exceeds max size");
        }
      }
      // Example: names totalling 1,500,000 chars and values totalling 700,000 each pass their own
      // check, but 2,200,000 exceeds 2,097,152 and is rejected here.
      if (attrNameMapSize + attrValuesMapSize > MAX_PARAMETER_MAP_ENTRIES)
      {
        throw newValidationException("Combined size of ExpressionAttributeNames and ExpressionAttributeValues exceeds max size");
      }

      // Ensure value and attribute value list are not simultaneously set.
      if (expAttrVals != null)
      {
        for (Entry<String, ExpectedAttributeValue> e : expAttrVals.entrySet())
        {
          String k = e.getKey();
          ExpectedAttributeValue v = e.getValue();
          if (v != null && v.getValue() != null && v.getAttributeValueList() != null)
          {
            throw newValidationException("One or more parameter values were invalid: Value and AttributeValueList cannot " +
                                   "be used together for Attribute: " + k);
          }
        }
      }

      // Condition and update expressions exclude AttributeUpdates, ConditionalOperator and
      // Expected; this message names no parameters, unlike the mixing message further down.
      if (condExpr != null || updExpr != null)
      {
        if (attrUpdates != null || condOp != null || expAttrVals != null)
        {
          throw createValidationException(
             "Can not use both expression and non-expression parameters in the same request");
        }
        if (condExpr != null)
        {
          if (condExpr.isEmpty())
          {
            throw newValidationException("Invalid ConditionExpression: The expression can not be empty");
          }
          // A 4096-char expression passes; 4097 is rejected.
          if (condExpr.length() > MAX_EXPRESSION_SIZE)
          {
            throw newValidationException(
               "Invalid ConditionExpression: Expression size has exceeded the maximum allowed size (4096)");
          }
        }
        if (updExpr != null)
        {
          if (updExpr.isEmpty())
          {
            throw newValidationException("Invalid UpdateExpression: The expression can not be empty");
          }
          if (updExpr.length() > MAX_EXPRESSION_SIZE)
          {
            throw newValidationException(
               "Invalid UpdateExpression: Expression size has exceeded the maximum allowed size (4096)");
          }
        }
      }
      if (keyCondExpr != null)
      {
        if (keyCondExpr.isEmpty())
        {
          throw newValidationException("Invalid KeyConditionExpression: The expression can not be empty");
        }
        if (keyCondExpr.length() > MAX_EXPRESSION_SIZE)
        {
          throw newValidationException(
             "Invalid KeyConditionExpression: Expression size has exceeded the maximum allowed size (4096)");
        }
      }
      if (projExpr != null)
      {
        if (projExpr.isEmpty())
        {
          throw newValidationException("Invalid ProjectionExpression: The expression can not be empty");
        }
        // Example: "#a, #b" (6 chars) with #a→"name" and #b→"address" is measured as 6 - 2 + 4 - 2
        // + 7 = 13.
        if (expressionLength(projExpr, attrNames) > MAX_EXPRESSION_SIZE)
        {
          throw newValidationException(
             "Invalid ProjectionExpression: Expression size has exceeded the maximum allowed size (4096)");
        }
      }
      if (filterExpr != null)
      {
        if (filterExpr.isEmpty())
        {
          throw newValidationException("Invalid FilterExpression: The expression can not be empty");
        }
        if (filterExpr.length() > MAX_EXPRESSION_SIZE)
        {
          throw newValidationException(
             "Invalid FilterExpression: Expression size has exceeded the maximum allowed size (4096)");
        }
      }
      // Gathers the names of every expression and legacy parameter present so the error lists both
      // groups at once.
      if (projExpr != null || filterExpr != null || keyCondExpr != null)
      {
        String nonExprParams = null;
        String exprParams = null;
        if (projExpr != null)
        {
          exprParams = appendParameterName(exprParams, "ProjectionExpression");
        }
        if (filterExpr != null)
        {
          exprParams = appendParameterName(exprParams, "FilterExpression");
        }
        if (keyCondExpr != null)
        {
          exprParams = appendParameterName(exprParams, "KeyConditionExpression");
        }
        if (attributesToGet != null)
        {
          nonExprParams = appendParameterName(nonExprParams, "AttributesToGet");
        }
        if (scanFilter != null)
        {
          nonExprParams = appendParameterName(nonExprParams, "ScanFilter");
        }
        if (queryFilter != null)
        {
          nonExprParams = appendParameterName(nonExprParams, "QueryFilter");
        }
        if (condOp != null)
        {
          nonExprParams = appendParameterName(nonExprParams, "ConditionalOperator");
        }
        // KeyConditions counts as a conflict only alongside KeyConditionExpression; with just a
        // projection or filter expression it is allowed.
        if (keyCondExpr != null && keyCondition != null)
        {
          nonExprParams = appendParameterName(nonExprParams, "KeyConditions");
        }

        // exprParams cannot be null here, because the enclosing condition needs at least one of
        // the three expressions.
        if (nonExprParams != null)
        {
          throw newValidationException("Can not use both expression and non-expression parameters in the same " +
                                 "request: Non-expression parameters: {" + nonExprParams + "} Expression parameters: " +
                                 "{" + exprParams + "}");
        }
      }
      // Any mix with expressions has already thrown above, so here only the legacy Expected,
      // QueryFilter and ScanFilter maps can justify ConditionalOperator.
      if (condOp != null)
      {
        if (expAttrVals == null && queryFilter == null && scanFilter == null)
        {
          throw createValidationException("ConditionalOperator cannot be used without Filter or Expected");
        }
        // Any present map with one or zero entries fails, even if another map has two or more;
        // e.g. Expected with one entry plus AND is rejected.
        if ((expAttrVals != null && expAttrVals.size() <= 1) ||
                 (queryFilter != null && queryFilter.size() <= 1) ||
                 (scanFilter != null && scanFilter.size() <= 1))
        {
          throw createValidationException(
             "ConditionalOperator can only be used when Filter or Expected has two or more elements");
        }
      }
    }

    /**
     * Estimates the length of expr after replacing each key of subs with its value; a null expr
     * measures 0 and a null map leaves the plain length. Entries are handled in map iteration
     * order, and matched text is deleted, so when one key contains another (such as "#a" and
     * "#ab") the result depends on which comes first.
     */
    private static int expressionLength(String expr, Map<String, String> subs)
    {
        int length;
        if (expr == null)
        {
            length = 0;
        }
        else if (subs == null)
        {
            length = expr.length();
        }
        else
        {
            length = expr.length();

            for (Entry<String, String> sub : subs.entrySet())
            {
                String from = sub.getKey();
                String to = sub.getValue();

                // an empty key can't be counted; it would divide by zero below
                if (from.isEmpty())
                {
                    continue;
                }

                // See how many times we can remove from in expr
                String reduced = expr.replace(from, "");
                // Example: expr "#n.#n" and from "#n": reduced is ".", so times = (5 - 1) / 2 = 2.
                int times = (expr.length() - reduced.length()) / from.length();

                // Each time we remove 'times' instances of 'from', and replace each 'from' with 'to'
                length -= times * from.length();
                // A null replacement value counts as zero characters.
                length += times * (to == null ? 0 : to.length());

                // only sub out the reduced string
                expr = reduced;
            }
        }

        return length;
    }

    /**
     * Builds a comma-separated list: null plus "A" gives "A", then "A" plus "B" gives "A, B".
     */
    private static String appendParameterName(final String params , final String name)
    {
        return params == null ? name : params + ", " + name;
    }

    /**
     * Accepts one element of type HASH, or two elements of type HASH and RANGE in either order. A
     * null list, an empty list and more than two elements are rejected, and null elements or key
     * types fail through validateNotNull. The messages follow the service's wording.
     */
    public static void validateCreateTableKeySchema(List<KeySchemaElement> keySchema)
    {
        if (keySchema == null)
            throw createValidationException("No defined key schema.  A key schema containing at least a hash key must be defined for all tables");

        if (keySchema.isEmpty())
            throw createValidationException("No Hash Key specified in schema.  All Dynamo DB tables must have exactly one hash key");

        if (keySchema.size() == 1)
        {
            RequestValidator.validateNotNull(keySchema.get(0), "keySchema[0]");
            RequestValidator.validateNotNull(keySchema.get(0).getKeyType(), "keySchema[0].keyType");
            if (!keySchema.get(0).getKeyType().equals(KeyType.HASH.toString()))
            {
                // The message always quotes 'hash', whatever the actual key type was.
                throw createValidationException("1 validation error detected: Value 'hash' at 'keySchema.1.member.keyType' failed to satisfy constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
        }
        else if (keySchema.size() == 2)
        {
            // Key schema is valid if one element's key type is HASH and the other's is RANGE.

            RequestValidator.validateNotNull(keySchema.get(0), "keySchema[0]");
            RequestValidator.validateNotNull(keySchema.get(1), "keySchema[1]");
            RequestValidator.validateNotNull(keySchema.get(0).getKeyType(), "keySchema[0].keyType");
            RequestValidator.validateNotNull(keySchema.get(1).getKeyType(), "keySchema[1].keyType");

            String hashKeyType;
            String rangeKeyType;

            // If first key type is HASH, second one should be range and vice-versa. Otherwise
            // pick the first one as HASH and the other one as RANGE.
            if (keySchema.get(0).getKeyType().equals(KeyType.HASH.toString()))
            {
                hashKeyType = keySchema.get(0).getKeyType();
                rangeKeyType = keySchema.get(1).getKeyType();
            }
            else if (keySchema.get(0).getKeyType().equals(KeyType.RANGE.toString()))
            {
                hashKeyType = keySchema.get(1).getKeyType();
                rangeKeyType = keySchema.get(0).getKeyType();
            }
            else
            {
                hashKeyType = keySchema.get(0).getKeyType();
                rangeKeyType = keySchema.get(1).getKeyType();
            }

            // Examples: HASH,HASH fails only at keySchema.2; RANGE,RANGE swaps and fails only at
            // keySchema.1; X,Y fails both and gets the two-error message.
            if (!hashKeyType.equals(KeyType.HASH.toString()) && !rangeKeyType.equals(KeyType.RANGE.toString()))
            {
                throw createValidationException(
                        "2 validation errors detected: Value '" +
                                hashKeyType +
                                "' at 'keySchema.1.member.keyType' failed to satisfy " +
                                "constraint: Member must satisfy enum value set: [HASH, RANGE]; Value '" +
                                rangeKeyType +
                                "' at 'keySchema.2.member.keyType' failed to satisfy " +
                                "constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
            else if (!hashKeyType.equals(KeyType.HASH.toString()))
            {
                throw createValidationException(
                        "1 validation error detected: Value '" +
                                hashKeyType + "' at " +
                                "'keySchema.1.member.keyType' failed to satisfy " +
                                "constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
            else if (!rangeKeyType.equals(KeyType.RANGE.toString()))
            {
                throw createValidationException(
                        "1 validation error detected: Value '" +
                                rangeKeyType +
                                "' at 'keySchema.2.member.keyType' failed to satisfy " +
                                "constraint: Member must satisfy enum value set: [HASH, RANGE]");
            }
        }
        else
        {
            // Example: three elements give "3 validation errors detected: ...".
            throw createValidationException(keySchema.size() + " validation errors detected: Value" +
                    " 'keySchema' failed to satisfy constraint: Member must have length less than or " +
                    "equal to 2");
        }
    }

    /**
     * Checks each table entry in turn: table name, non-null and non-empty keys, the running key
     * total, then expression rules. Totals and flags carry across tables, so limits and mixing
     * rules apply to the whole request.
     */
    public static void validate(BatchGetItemRequest request)
    {
        Map<String,KeysAndAttributes> requestItems = request.getRequestItems();
        if (requestItems == null)
        {
            throw newValidationException("1 validation error detected: Value null at 'requestItems' failed to satisfy constraint: "
                            + "Member must not be null");
        }

        boolean foundAttrsToGet = false;
        boolean foundProjExpr = false;
        boolean foundAttrNames = false;

        boolean isEmpty = true;
        int attrNamesMapSize = 0;
        int batchSize = 0;

        // The found* flags stay set once seen, so AttributesToGet on one table and
        // ProjectionExpression on another is rejected as mixing.
        for (Map.Entry<String,KeysAndAttributes> tableAndRequest : requestItems.entrySet())
        {
            String tableName = tableAndRequest.getKey();
            validateTableName(tableName);
            KeysAndAttributes kaas = tableAndRequest.getValue();

            if (kaas == null)
                throw newValidationException("Request can not be null for table " + tableName);

            if (kaas.getKeys() == null)
                throw newValidationException("Keys can not be null for table " + tableName);

            if (kaas.getKeys().isEmpty())
                throw newValidationException("Keys can not be empty for table " + tableName);

            // Example: tables with 60 and 50 keys reach 110 at the second table and throw; exactly
            // 100 in total is allowed.
            batchSize += kaas.getKeys().size();
            if (batchSize > MAX_READ_BATCH_SIZE)
            {
                throw newValidationException("Batch size should be less than " + MAX_READ_BATCH_SIZE);
            }

            // Passing only the projection, AttributesToGet and names rejects names without a
            // projection, and mixing within one table; it also validates the names map, which is
            // checked again below for the cross-table total.
            validateExpression(null, null, kaas.getProjectionExpression(), null, null,
                               null, null, null, kaas.getAttributesToGet(), null,
                               null, null, kaas.getExpressionAttributeNames(), null);
            isEmpty = false;
            List<String> attrsToGet = kaas.getAttributesToGet();
            String projExpr = kaas.getProjectionExpression();
            Map<String, String> attrNames = kaas.getExpressionAttributeNames();

            foundAttrsToGet |= attrsToGet != null;
            foundProjExpr |= projExpr != null;
            if (attrNames != null)
            {
                foundAttrNames = true;
                // Adds this table's name lengths to a total over all tables; the limit applies to
                // that sum.
                attrNamesMapSize += validateExprAttrNames(attrNames);
                if (attrNamesMapSize > MAX_PARAMETER_MAP_ENTRIES)
                {
                    throw newValidationException("ExpressionAttributeNames exceeds max size");
                }
            }

            // ExpressionAttributeNames counts as an expression parameter, so it cannot be combined
            // with AttributesToGet anywhere in the batch.
            if (foundAttrsToGet && (foundProjExpr || foundAttrNames))
            {
                throw newValidationException(
                        "Can not use both expression and non-expression parameters in the same request");
            }
        }

        // An empty requestItems map never clears isEmpty, so it gets the same message as a null
        // one.
        if (isEmpty)
        {
            throw newValidationException("1 validation error detected: Value null at 'requestItems' failed to satisfy "
                      + "constraint: Member must not be null");
        }
    }

    //The parameter 'select' is expected to be a valid value of com.amazonaws.services.dynamodbv2.model.Select
    public static void checkAndThrowIfSelectIsInvalidForProjectionExpression(String projectionExpression, String select)
    {
        // Select.valueOf throws IllegalArgumentException for a name that does not match after
        // trimming; short-circuiting means it runs only when both arguments are non-null.
        if (projectionExpression != null && select != null &&
                !Select.SPECIFIC_ATTRIBUTES.equals(Select.valueOf(select.trim())))
            throw createValidationException("Cannot specify the ProjectionExpression when selecet is not SPECIFIC_ATTRIBUTES");
    }

  /**
   * Only checks for null; keyName appears only in the message.
   */
  public static void validateComparisonOperator(String compOp, String keyName)
  {
    if (null == compOp)
    {
      throw createValidationException(
          "One or more parameter values were invalid: AttributeValueList can only be used with a ComparisonOperator for Attribute: "
          + keyName);
    }
  }

    //The parameter 'select' is expected to be a valid value of com.amazonaws.services.dynamodbv2.model.Select
    public static void checkAndThrowIfSelectIsInvalidForAttributestoGet(List<String> attributesToGet, String select,String projectionExpression)
    {
        if(null != select)
        {
            if(Select.SPECIFIC_ATTRIBUTES.equals(Select.valueOf(select.trim())))
            {
                if((null == projectionExpression || projectionExpression.trim().length() < 1) && (null == attributesToGet || attributesToGet.size() < 1))
                    throw createValidationException("Must specify the AttributesToGet or ProjectionExpression when choosing to get SPECIFIC_ATTRIBUTES");
            }
            else
            {
                if(null != attributesToGet)
                    throw createValidationException("Cannot specify the AttributesToGet when choosing to get " + select);
            }
        }
    }
    
    /**
     * Order: table name, key schema, attribute definitions, then an LSI list that must not be
     * empty if given, then throughput, which may be null.
     */
    public static void validateCreateTableRequest(CreateTableRequest request)
    {
        validateTableName(request.getTableName());
        validateCreateTableKeySchema(request.getKeySchema());

        validateAttributeDefinitions(request.getAttributeDefinitions());
        // A null index list is allowed; only an empty one is rejected.
        validateListNotEmpty(request.getLocalSecondaryIndexes(), "localSecondaryIndexList");
        validate(request.getProvisionedThroughput());
    }

    public static void validateLocalSecondaryIndex(LocalSecondaryIndex lsi)
    {
        validateNotNull(lsi, "localSecondaryIndex");
        validateNotNull(lsi.getProjection(), "projection");
    }

    /**
     * Throughput is checked before the projection, and a null throughput passes.
     */
    public static void validateGlobalSecondaryIndex(GlobalSecondaryIndex gsi)
    {
        validateNotNull(gsi, "globalSecondaryIndex");
        validate(gsi.getProvisionedThroughput());
        validateNotNull(gsi.getProjection(), "projection");
    }

    /**
     * An empty name gets the same "null" message as a missing one.
     */
    public static void validateTableName(String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            throw newValidationException("Value null at 'tableName' failed to satisfy constraint: Member must not be null");
        }
    }

    /**
     * A null throughput object passes; otherwise both read and write units must be non-null and at
     * least 1.
     */
    public static void validate(ProvisionedThroughput pt)
    {
        if (pt != null)
        {
            validateProvisionedThroughputValue("read", pt.getReadCapacityUnits());
            validateProvisionedThroughputValue("write", pt.getWriteCapacityUnits());
        }
    }

    /**
     * A null limit means no limit; 0 and negative values are rejected.
     */
    public static void validateLimit(Integer limit)
    {
      if (limit != null && limit <= 0)
      {
        throw createValidationException("Limit must be a positive integer");
      }
    }

  /**
   * Requires exactly one of the put and delete requests to be set.
   */
  public static void validate(WriteRequest writeRequest)
  {
    if (writeRequest.getPutRequest() != null && writeRequest.getDeleteRequest() != null)
    {
      throw newValidationException("Both delete and put request cannot be set");
    }

    if (writeRequest.getPutRequest() == null && writeRequest.getDeleteRequest() == null)
    {
      throw newValidationException("Both delete and put request cannot be empty");
    }
  }

    /**
     * direction becomes part of the field path in the message, e.g. "read" gives
     * provisionedThroughput.readCapacityUnits.
     */
    private static void validateProvisionedThroughputValue(String direction, Long throughPut) {
        if (throughPut == null) {
            throw newValidationException("1 validation error detected: Value null at 'provisionedThroughput' failed to satisfy constraint: " +
                    "Member must not be null");
        }

        if (throughPut < 1) {
            throw newValidationException("1 validation error detected: Value '" + throughPut + "' at 'provisionedThroughput." + direction + "CapacityUnits' " +
                    "failed to satisfy constraint: Member must have value greater than or equal to 1 ");
        }
    }

    /**
     * Rejects a null or empty item, then measures each attribute with simpleAttrValLength.
     * Example: one string of 409,601 chars throws, while two strings of 300,000 chars each pass.
     */
    public static void validateBatchWriteItem(Map<String, AttributeValue> item) {
        if (item == null || item.isEmpty()) {
            throw newValidationException("1 validation error detected. Value " + item + " at 'item' failed to satisfy " +
                                         "constraint: Item must not be null");
        }
        for (Entry<String, AttributeValue> e : item.entrySet()) {
            int size = simpleAttrValLength(e.getValue());
            if (size > BATCH_WRITE_MAX_ITEM_SIZE) {
                throw newValidationException("Item size has exceeded the maximum allowed size");
            }
        }
    }

    /**
     * Each definition must be non-null with a non-empty name and a non-null type; the type's value
     * is not compared against any enum.
     */
    public static void validateAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) {
        if (attributeDefinitions == null || attributeDefinitions.isEmpty()) {
            throw newValidationException("1 validation error detected. Value " + attributeDefinitions + " at 'attributeDefinitions' "
                    + "failed to satisfy constraint: The list must not be null or empty.");
        }
        for(AttributeDefinition attributeDefinition: attributeDefinitions) {
            validateNotNull(attributeDefinition, "attributeDefinition");
            validateStringNotNullOrEmpty(attributeDefinition.getAttributeName(), "attributeDefinition.attributeName");
            validateNotNull(attributeDefinition.getAttributeType(), "attributeDefinition.attributeType");
        }
    }

    /**
     * A null list passes; only a present but empty list is rejected.
     */
    private static <T> void validateListNotEmpty(List<T> list, String listName)
    {
        if (list != null && list.isEmpty())
        {
            throw newValidationException("1 validation error detected. The list " + listName + "is " +
                    "empty. Failed to satisfy constraint: List must not be empty.");
        }
    }

    public static void validateNotNull(Object obj, String itemName) {
        if(obj == null)
        {
            throw newValidationException("1 validation error detected. Value null at '" +
            		itemName + "'. Failed to satisfy constraint: Item must not be null.");
        }
    }

    private static void validateStringNotNullOrEmpty(String str, String itemName) {
        if(str == null || str.isEmpty())
        {
            throw newValidationException("1 validation error detected. Value " + str + " at '" +
            		itemName + "'. Failed to satisfy constraint: Item must not be null or empty.");
        }
    }

    /**
     * Returns the summed lengths of all keys and non-null values, which callers compare against
     * the size limit. Per entry it checks, in order: null key, duplicate value, value length,
     * empty key, leading '#', key length, then null or empty value. The map itself must be
     * non-empty and hold fewer than MAX_PARAMETER_MAP_ENTRIES entries.
     */
    private static int validateExprAttrNames(Map<String, String> attrNames)
    {
      int attrNameMapSize = 0;
      if (attrNames.isEmpty())
      {
        throw newValidationException("ExpressionAttributeNames must not be empty");
      }
      if (attrNames.size() >= MAX_PARAMETER_MAP_ENTRIES)
      {
        throw newValidationException("ExpressionAttributeNames exceeds max size");
      }
      // Two keys mapping to the same name are rejected as overlapping paths; a null value is added
      // too, so a second null value hits this message before the null check at the end.
      Set<String> attrs = new HashSet<>();
      for (Entry<String, String> e : attrNames.entrySet())
      {
        String k = e.getKey();
        if (k == null)
        {
          throw new AmazonClientException("ExpressionAttributeNames contains invalid key: null");
        }
        String v = e.getValue();
        if (!attrs.add(v))
        {
          throw newValidationException(
             "Two document paths overlap with each other; must remove or rewrite one of these paths " + v);
        }
        // The key's length is added before the key itself is checked, so an empty key adds 0 and
        // is rejected further down.
        attrNameMapSize += k.length();
        // A null value adds nothing here but is still rejected by the last check of the loop.
        if (v == null)
        {
          attrNameMapSize += 0;
        }
        else if (v.isEmpty())
        {
          throw newValidationException("ExpressionAttributeNames contains invalid value: for key " + k);
        }
        else if (v.length() > MAX_ATTRIBUTENAME_SIZE)
        {
          throw newValidationException(
             "Member must have length less than or equal to 65535" + ", Member must have length greater than or equal to 0");
        }
        else
        {
          attrNameMapSize += v.length();
        }
        if (k.isEmpty())
        {
          throw newValidationException(
             "ExpressionAttributeNames contains invalid key: The expression attribute map contains an empty key");
        }
        if (k.charAt(0) != '#')
        {
          throw newValidationException("Syntax error, ExpressionAttributeNames contains invalid key: \"" + k + "\"");
        }
        // The 255-char limit includes the leading '#'.
        if (k.length() > MAX_PARAMETER_MAP_KEY_SIZE)
        {
          throw newValidationException(
             "ExpressionAttributeNames contains invalid key: The expression attribute map contains a key that is too long");
        }
        if (v == null || v.isEmpty())
        {
          throw newValidationException("ExpressionAttributeNames must not be empty");
        }
      }
      return attrNameMapSize;
    }

    /**
     * Same structure as the names check: rejects an empty map or one with too many entries, and
     * requires each key to be non-empty, start with ':' and be at most 255 chars. It returns key
     * lengths plus value sizes summed.
     */
    private static int validateExprAttrValues(Map<String, AttributeValue> attrVals)
    {
      int attrValuesMapSize = 0;
      if (attrVals.isEmpty())
      {
        throw newValidationException("ExpressionAttributeValues must not be empty");
      }
      if (attrVals.size() >= MAX_PARAMETER_MAP_ENTRIES)
      {
        throw newValidationException("ExpressionAttributeValues exceeds max size");
      }
      for (Entry<String, AttributeValue> e : attrVals.entrySet())
      {
        String k = e.getKey();
        if (k == null)
        {
          throw new AmazonClientException("ExpressionAttributeValues contains invalid key: null");
        }
        attrValuesMapSize += k.length();
        // Value size comes from simpleAttrValLength, so values of kinds it does not measure add
        // nothing.
        attrValuesMapSize += simpleAttrValLength(e.getValue());
        if (k.isEmpty())
        {
          throw newValidationException(
             "ExpressionAttributeValues contains invalid key: The expression attribute map contains an empty key");
        }
        if (!k.startsWith(":"))
        {
          throw newValidationException("Syntax error, ExpressionAttributeValues contains invalid key: \"" + k + "\"");
        }
        if (k.length() > MAX_PARAMETER_MAP_KEY_SIZE)
        {
          throw newValidationException(
             "ExpressionAttributeValues contains invalid key: The expression attribute map contains a key that is too long");
        }
      }
      return attrValuesMapSize;
    }

  private static AmazonServiceException newValidationException(final String message)
    {
        return createValidationException(message);
    }

  /**
   * Measures the first non-null field among S, B, N and BS, in that order: strings in chars,
   * binaries in remaining bytes; a null or any other kind of value returns 0.
   */
  private static int simpleAttrValLength(AttributeValue v)
  {
    if (v == null)
    {
      return 0;
    }
    else if (v.getS() != null)
    {
      return v.getS().length();
    }
    else if (v.getB() != null)
    {
      // remaining() is the count of bytes in the value, whatever backs the buffer.
      return v.getB().remaining();
    }
    else if (v.getN() != null)
    {
      // The number is counted as its text, e.g. "123.45" gives 6.
      return v.getN().length();
    }
    else if (v.getBS() != null)
    {
      int size = 0;
      for (ByteBuffer bb : v.getBS())
      {
        // remaining() counts the bytes from position to limit without moving the position.
        size += bb.remaining();
      }
      return size;
    }
    return 0;
  }
}
