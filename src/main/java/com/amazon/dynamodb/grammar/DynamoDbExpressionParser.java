package com.amazon.dynamodb.grammar;

import com.amazon.dynamodb.grammar.exceptions.RedundantParenthesesException;
import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.Trees;

/**
 * Parses expression strings with the generated DynamoDbGrammar lexer and parser. The caller's
 * error listener replaces ANTLR's console listener and is expected to throw on a syntax error.
 */
public final class DynamoDbExpressionParser {

    private DynamoDbExpressionParser() {
    }

    /** Condition, filter and key condition expressions. */
    public static DynamoDbGrammarParser.Condition_Context parseCondition(
            String expression, ANTLRErrorListener errorListener) throws RedundantParenthesesException {
        // The nesting check runs on the finished tree, so syntax errors reach the listener first.
        DynamoDbGrammarParser.Condition_Context tree = newParser(expression, errorListener).condition_();
        // A group directly inside a group, "((...))", is redundant.
        for (ParseTree node : Trees.findAllRuleNodes(tree, DynamoDbGrammarParser.RULE_condition)) {
            // Only a grouping whose inner condition is itself a grouping is rejected; a single
            // grouping, or groupings side by side, pass.
            if (node instanceof DynamoDbGrammarParser.ConditionGroupingContext
                    && ((DynamoDbGrammarParser.ConditionGroupingContext) node).condition()
                            instanceof DynamoDbGrammarParser.ConditionGroupingContext) {
                // Thrown at the first nested grouping found.
                throw new RedundantParenthesesException();
            }
        }
        return tree;
    }

    /** Projection expressions: comma separated document paths. */
    public static DynamoDbGrammarParser.Projection_Context parseProjection(
            String expression, ANTLRErrorListener errorListener) {
        return newParser(expression, errorListener).projection_();
    }

    /** Update expressions: SET, REMOVE, ADD and DELETE clauses. */
    public static DynamoDbGrammarParser.Update_Context parseUpdate(
            String expression, ANTLRErrorListener errorListener) {
        return newParser(expression, errorListener).update_();
    }

    /**
     * A new lexer and parser are built per call, so no parser state is shared between calls.
     */
    private static DynamoDbGrammarParser newParser(String expression, ANTLRErrorListener errorListener) {
        DynamoDbGrammarLexer lexer = new DynamoDbGrammarLexer(CharStreams.fromString(expression));
        // Drops ANTLR's default console listener so lexer errors reach only the caller's listener.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorListener);
        DynamoDbGrammarParser parser = new DynamoDbGrammarParser(new CommonTokenStream(lexer));
        // The parser keeps its own listener list, so it must be replaced separately from the
        // lexer's.
        parser.removeErrorListeners();
        parser.addErrorListener(errorListener);
        return parser;
    }
}
