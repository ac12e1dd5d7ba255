package com.amazon.dynamodb.grammar.exceptions;

/**
 * Thrown by DynamoDbExpressionParser when a parenthesised condition holds nothing but another
 * parenthesised condition, such as "((a = :v))".
 */
public class RedundantParenthesesException extends Exception {
    /**
     * Exception is Serializable, so a fixed id keeps the serialized form from depending on a
     * computed default.
     */
    private static final long serialVersionUID = 1L;
}
