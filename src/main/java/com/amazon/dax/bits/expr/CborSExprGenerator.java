/*
 * Converts DynamoDB condition, key-condition, filter, update and projection expression strings
 * into compact CBOR byte arrays. The static entry points parse each string with the grammar
 * parser. A ParseTreeWalker then drives this listener, whose exit callbacks pop their children's
 * encodings off a bounded stack and push one combined encoding, so one entry remains per
 * expression. Names starting with '#' are replaced inline by their encoded substitution, while ':'
 * placeholders become numbered variable references into a per-expression constants array. One
 * generator instance serves every expression in a call, so reset must run before each walk, and
 * unused-name and unused-value checks run only after all expressions are encoded.
 */
package com.amazon.dax.bits.expr;

import com.amazon.cbor.SegmentPool.Segment;
import com.amazon.dax.bits.SegmentPool;
import com.amazon.dax.client.dynamodbv2.AttributeValueEncoder;
import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import com.amazon.dynamodb.grammar.DynamoDbExpressionParser;
import com.amazon.dynamodb.grammar.DynamoDbGrammarBaseListener;
import com.amazon.dynamodb.grammar.DynamoDbGrammarParser;
import com.amazon.dynamodb.grammar.exceptions.RedundantParenthesesException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This converts a ParseTree into a compact CBOR format.
 * It has an internal stack which is populated when walker enters a node and
 * the transformation written back to stack on exit.
 * At the end of the call to walk method we expect that stack unwinds into a binary array
 *
 * final implementation of the expresion looks like (pseudo json follows)
 * <code>
 *     [
 *      1,  // expr encoding version
 *      expr [integer(func_code), expr1, expr2, ..],
 *      [Constant1, Constant2, ...]  // not present for projection expressions
 *     ]
 * </code>
 */
public class CborSExprGenerator extends DynamoDbGrammarBaseListener {
    /**
     * Caps the fragment stack: BoundedSizeStack rejects the push that would exceed 750 entries,
     * which bounds how many operators and operands an expression can hold.
     */
    private static final int MAX_STACK_DEPTH = 750;
    /**
     * Written as the first element of every output array so a decoder can recognise the layout.
     */
    private static final int ENCODING_FORMAT = 1;

    /**
     * Prepended in encodeVariable to rebuild the key that is looked up in the expression attribute
     * values map.
     */
    public static final String ATTRIBUTE_VALUE_PREFIX = ":";
    /**
     * Compared against the first character of an identifier in exitId to decide between
     * substitution and a plain path name.
     */
    public static final char ATTRIBUTE_NAME_PREFIX = '#';

    /**
     * Holds encoded fragments during a walk; each exit callback consumes its children's entries in
     * reverse push order and pushes one result.
     */
    private final Stack<byte[]> mStack = new BoundedSizeStack<>(MAX_STACK_DEPTH);
    /**
     * Every encode helper allocates a head segment from this pool, appends CBOR pieces to the
     * chain, then copies the chain into a byte array.
     */
    private final SegmentPool mPool = SegmentPool.withCapacity(128);

    private final Map<String, AttributeValue> mExpressionAttributeNames;
    private final Map<String, AttributeValue> mExpressionAttributeValues;
    /**
     * Keyed by placeholder name without the ':' prefix and valued by index into mVariableValues,
     * so repeated uses of one placeholder share a single constant; cleared per expression, so
     * indexes restart at 0.
     */
    private final Map<String, Integer> mVariableIdByName;
    /**
     * Starts with every supplied key, and keys are removed as expressions reference them; these
     * sets are never reset, so a key used by any expression in the call counts as used.
     */
    private final Set<String> mUnusedExpressionAttributeNames;
    private final Set<String> mUnusedExpressionAttributeValues;

    /**
     * Encoded constants in order of first use; written as the third element of non-projection
     * output arrays.
     */
    private final List<byte[]> mVariableValues;
    /**
     * Current expression kind, used in error messages and to choose which function rules apply in
     * enterFunctionCall.
     */
    private ExpressionType mType;
    /**
     * Number of comparator, IN, BETWEEN, function-call and plus/minus nodes currently open; zero
     * means the next function call sits at the top level.
     */
    private int mNestingLevel;

    /**
     * Fills both unused-key sets from the supplied maps and sizes the variable structures to the
     * number of values, which is the most distinct variables one expression can reference.
     */
    private CborSExprGenerator(
            Map<String, AttributeValue> expressionAttributeNames,
            Map<String, AttributeValue> expressionAttributeValues) {
        // Null maps count as empty, so an expression without names or values still encodes.
        mExpressionAttributeNames = expressionAttributeNames == null ? Collections.emptyMap() : expressionAttributeNames;
        mExpressionAttributeValues = expressionAttributeValues == null ? Collections.emptyMap() : expressionAttributeValues;

        mUnusedExpressionAttributeNames = new HashSet<>();
        mUnusedExpressionAttributeNames.addAll(mExpressionAttributeNames.keySet());
        mUnusedExpressionAttributeValues = new HashSet<>();
        mUnusedExpressionAttributeValues.addAll(mExpressionAttributeValues.keySet());
        mVariableIdByName = new HashMap<>(mExpressionAttributeValues.size());
        mVariableValues = new ArrayList<>(mExpressionAttributeValues.size());
    }

    /**
     * Clears only per-expression state; the stack is expected to be empty already because the
     * previous walk's single result was popped, and the unused-key sets persist on purpose.
     */
    private void reset(ExpressionType type) {
        mType = type;
        mNestingLevel = 0;
        mVariableIdByName.clear();
        mVariableValues.clear();
    }

    /**
     * Wraps each plain-string name as an S AttributeValue, then encodes the expression as a
     * Condition.
     */
    public static byte[] encodeConditionalExprWithStringAttrNames(
            String expression,
            Map<String, String> eAttrStrs,
            Map<String, AttributeValue> eAttrVals) {
        Map<String, AttributeValue> expressionAttributeNames = convertExpressionAttributeNames(eAttrStrs);
        return encodeConditionalExpression(expression, expressionAttributeNames, eAttrVals);
    }

    /**
     * Same conversion as above, applied to all five expression kinds at once.
     */
    public static Map<ExpressionType, byte[]> encodeExpressionsWithStringAttributeNames(
            String condExpr,
            String keyCondExpr,
            String filterExpr,
            String updExpr,
            String projExpr,
            Map<String, String> eAttrStrs,
            Map<String, AttributeValue> eAttrVals) {
        Map<String, AttributeValue> eAttrNames = convertExpressionAttributeNames(eAttrStrs);
        return encodeExpressions(condExpr, keyCondExpr, filterExpr, updExpr, projExpr, eAttrNames, eAttrVals);
    }

    public static Map<ExpressionType, byte[]> encodeExpressions(
            String condExpr,
            String keyCondExpr,
            String filterExpr,
            String updExpr,
            String projExpr,
            Map<String, AttributeValue> eAttrNames,
            Map<String, AttributeValue> eAttrVals) {
        //use LinkedHashMap to ensure iteration order is same as insertion order
        Map<ExpressionType, String> exprs = new LinkedHashMap<>();
        // Null expressions are allowed here and come back as null entries in the result map.
        exprs.put(ExpressionType.Condition, condExpr);
        exprs.put(ExpressionType.KeyCondition, keyCondExpr);
        exprs.put(ExpressionType.Filter, filterExpr);
        exprs.put(ExpressionType.Update, updExpr);
        exprs.put(ExpressionType.Projection, projExpr);
        return encodeExpressions(exprs,eAttrNames,eAttrVals);
    }


    /**
     * Method that takes a map of <exprType,exprString>  entries and encodes it as CBOR raw bytes
     */
    public static Map<ExpressionType, byte[]> encodeExpressions(
            Map<ExpressionType, String> exprs,
            Map<String, AttributeValue> eAttrNames,
            Map<String, AttributeValue> eAttrVals) {

        // Insertion-ordered so the result follows the same order as the input map.
        Map<ExpressionType, byte[]> output = new LinkedHashMap<>();

        // Shared across all expressions so a name or value used only by, say, the filter still
        // satisfies validateFinalState.
        CborSExprGenerator generator = new CborSExprGenerator(eAttrNames, eAttrVals);
        for (Map.Entry<ExpressionType, String> e: exprs.entrySet()) {
            ExpressionType type = e.getKey();
            String expr = e.getValue();
            // A null expression is not walked, so it marks no names or values as used.
            if (expr == null) {
                output.put(type, null);
                continue;
            }

            // Parse the expression string using the corresponding parser
            // and generate a parse tree.
            String typeStr = type.name() + "Expression";
            ParseTree tree = null;
            // Non-projection kinds carry a trailing constants array, giving 3 elements;
            // projections have no constants, giving 2.
            int exprArrayLength = 3; // An expression array contains 3 elements -
            // ExpressionEncodingFormat Version, Expression, Constants
            try {
                switch (type) {
                    case Condition:
                    case Filter:
                    case KeyCondition:
                        exprArrayLength = 3;
                        tree = DynamoDbExpressionParser.parseCondition(expr, new ExpressionErrorListener(expr, typeStr));
                        break;
                    case Projection:
                        exprArrayLength = 2;
                        tree = DynamoDbExpressionParser.parseProjection(expr, new ExpressionErrorListener(expr, typeStr));
                        break;
                    case Update:
                        exprArrayLength = 3;
                        tree = DynamoDbExpressionParser.parseUpdate(expr, new ExpressionErrorListener(expr, typeStr));
                        break;
                }
            } catch (RedundantParenthesesException ex) {
                throw new IllegalArgumentException("Invalid " + typeStr + ": The expression has redundant parentheses");
            }

            // Must precede the walk so variable indexes start at 0 and error messages name the
            // right expression kind.
            generator.reset(type);
            //Walk the parse tree. This walker calls the respective enterXXX and exitXXX methods of
            // CborSExprGenerator as it walks the parse tree.
            ParseTreeWalker walker = new ParseTreeWalker();
            walker.walk(generator, tree);
            // Requires exactly one stack entry and zero nesting; popping that entry next leaves
            // the stack empty for the following expression, which exitUpdate depends on.
            generator.validateIntermediateState();
            byte[] spec = generator.mStack.pop();

            Segment tail;
            // head is kept for the final copy while tail advances as pieces are appended.
            Segment head = tail = generator.mPool.alloc();

            // For example, condition "a = :v" becomes [1, [Equal, [DocumentPath, "a"], [Variable,
            // 0]], [encoded :v]], where function names stand for their ordinal codes.
            tail = generator.mPool.chainAppendCborArrayPrefix(tail, exprArrayLength);
            tail = generator.mPool.chainAppendCborInteger(tail, ENCODING_FORMAT);
            tail = generator.mPool.chainAppend(tail, spec);
            if (ExpressionType.Projection != type)
            {
                // Constants are written in variable-index order, so index i in a Variable
                // reference selects the i-th element here.
                tail = generator.mPool.chainAppendCborArrayPrefix(tail, generator.mVariableValues.size());
                for (byte[] varVal : generator.mVariableValues) {
                    tail = generator.mPool.chainAppend(tail, varVal);
                }
            }
            output.put(type, generator.mPool.chainCopyAndRecycle(head, 0));
        }
        // Runs once after every expression is encoded; any supplied name or value key still
        // unreferenced makes the whole call fail.
        generator.validateFinalState();
        return output;
    }

    /**
     * Null yields an empty map; otherwise each string value is wrapped as an AttributeValue
     * holding that string in its S field.
     */
    public static Map<String, AttributeValue> convertExpressionAttributeNames(Map<String, String> eAttrStrs) {
        if (eAttrStrs == null) {
            return Collections.emptyMap();
        }
        Map<String, AttributeValue> expressionAttributeNames =
                new HashMap<String, AttributeValue>(eAttrStrs.size());
        for (Map.Entry<String, String> entry : eAttrStrs
                .entrySet()) {
            expressionAttributeNames.put(entry.getKey(), new AttributeValue().withS(entry.getValue()));
        }
        return expressionAttributeNames;
    }

    public static byte[] encodeConditionalExpression(
            String expression,
            Map<String, AttributeValue> expressionAttributeNames,
            Map<String, AttributeValue> expressionAttributeValues) {
        // Passes only the condition string, so the other kinds come back null and are ignored.
        return encodeExpressions(expression, null, null, null, null, expressionAttributeNames, expressionAttributeValues).get(ExpressionType.Condition);
    }

    public static byte[] encodeProjectionExpression(
            String expression,
            Map<String, String> eAttrStrs) {
        // No attribute values are passed, so any ':' placeholder in the projection fails the
        // lookup in encodeVariable.
        return encodeExpressionsWithStringAttributeNames(null,null,null,null, expression,eAttrStrs,null).get(ExpressionType.Projection);
    }

    public static byte[] encodeUpdateExpression(
            String expression,
            Map<String, String> eAttrStrs,
            Map<String, AttributeValue> eAttrVals) {
        return encodeExpressionsWithStringAttributeNames(null,null, null,expression, null,eAttrStrs,eAttrVals).get(ExpressionType.Update);
    }

    @Override
    public void enterComparator(@NotNull DynamoDbGrammarParser.ComparatorContext ctx) {
        // Counts the comparison as nesting, so "size(a) > :n" is accepted while a bare top-level
        // size() is rejected.
        mNestingLevel++;
    }

    @Override
    public void exitComparator(@NotNull DynamoDbGrammarParser.ComparatorContext ctx) {
        // The left operand, then the comparator's function code, then the right operand were
        // pushed in that order, so they are popped in reverse.
        byte[] arg2 = mStack.pop();
        byte[] func = mStack.pop();
        byte[] arg1 = mStack.pop();
        // encodeArray is used rather than encodeFunction because the code is already encoded; the
        // result is [code, arg1, arg2].
        mStack.push(encodeArray(func, arg1, arg2));
        mNestingLevel--;
    }

    @Override
    public void exitComparator_symbol(@NotNull DynamoDbGrammarParser.Comparator_symbolContext ctx) {
        // Pushes only a bare integer code, which exitComparator then folds into the comparison
        // array.
        Function func = null;
        switch (ctx.getText()) {
            case "=":   func = Function.Equal; break;
            case "<>":  func = Function.NotEqual; break;
            case "<":   func = Function.LessThan; break;
            case "<=":  func = Function.LessEqual; break;
            case ">":   func = Function.GreaterThan; break;
            case ">=":  func = Function.GreaterEqual; break;
            default: throw new IllegalArgumentException("invalid function " + ctx.getText());
        }
        mStack.push(encodeFunctionCode(func));
    }

    @Override
    public void exitPath(@NotNull DynamoDbGrammarParser.PathContext ctx) {
        // One entry is popped per child, and each is stored from the end of the array so
        // components keep source order; with 3 children, slots 2, 1 and 0 are filled in turn.
        byte[][] components = new byte[ctx.getChildCount()][];
        for (int i = 0; i < ctx.getChildCount(); ++i) {
            components[ctx.getChildCount() - i - 1] = mStack.pop();
        }
        mStack.push(encodeFunction(Function.DocumentPath, components));
    }

    @Override
    public void exitListAccess(@NotNull DynamoDbGrammarParser.ListAccessContext ctx) {
        String value = ctx.getText();
        try {
            // Text such as "[3]" has its brackets stripped to give 3; an index that does not fit
            // an int raises NumberFormatException, which becomes the range error below.
            int ordinal = Integer.parseInt(value.substring(1, value.length() - 1));
            mStack.push(encodeListAccess(ordinal));
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid " + mType.name()
                    + "Expression: List index is not within the allowable range");
        }
    }

    @Override
    public void exitId(@NotNull DynamoDbGrammarParser.IdContext ctx) {
        String id = ctx.getText();
        // A '#' name is replaced by its encoded substitution value, for example an S value after
        // conversion; any other identifier is encoded as a CBOR text string.
        if (id.charAt(0) == ATTRIBUTE_NAME_PREFIX) {
            AttributeValue sub = mExpressionAttributeNames.get(id);
            if (sub == null) {
                throw new IllegalArgumentException("Invalid "+ mType.name()+ "Expression." +
                        " Substitution value not provided for " + id);
            }
            // Marks the name as used so validateFinalState does not reject it.
            mUnusedExpressionAttributeNames.remove(id);
            mStack.push(encodeAttributeValue(sub));
        }
        else {
            mStack.push(encodeDocumentPathElement(id));
        }
    }

    @Override
    public void exitLiteralSub(@NotNull DynamoDbGrammarParser.LiteralSubContext ctx) {
        String literal = ctx.getText();
        // Text ":v" is passed on as "v"; encodeVariable restores the prefix for the map lookup.
        mStack.push(encodeVariable(literal.substring(1)));
    }

    @Override
    public void exitAnd(@NotNull DynamoDbGrammarParser.AndContext ctx) {
        // The right operand was pushed last, so it is popped first.
        byte[] arg2 = mStack.pop();
        byte[] arg1 = mStack.pop();
        mStack.push(encodeFunction(Function.And, arg1, arg2));
    }

    @Override
    public void exitOr(@NotNull DynamoDbGrammarParser.OrContext ctx) {
        byte[] arg2 = mStack.pop();
        byte[] arg1 = mStack.pop();
        mStack.push(encodeFunction(Function.Or, arg1, arg2));
    }

    @Override
    public void exitNegation(@NotNull DynamoDbGrammarParser.NegationContext ctx) {
        byte[] arg = mStack.pop();
        // Not takes one argument, giving [Not, arg].
        mStack.push(encodeFunction(Function.Not, new byte[][] {arg}));
    }

    @Override
    public void enterIn(@NotNull DynamoDbGrammarParser.InContext ctx) {
        // Counts IN as nesting so a function inside its operands is treated as nested.
        mNestingLevel++;
    }

    @Override
    public void exitIn(@NotNull DynamoDbGrammarParser.InContext ctx) {
        // children are: operand, IN, '(', comma separated values, ')'
        // numArgs counts the operand plus the values
        int numArgs = 1 + ((ctx.getChildCount() - 3) / 2);
        // For "a IN (:x, :y)" there are 7 children, so numArgs = 1 + (7 - 3) / 2 = 3; values fill
        // args[1] and then args[0], and the operand is popped last, giving [In, a, [x, y]].
        byte[][] args = new byte[numArgs - 1][];
        while (numArgs-- > 1) {
            args[numArgs - 1] = mStack.pop();
        }
        byte[] arg1 = mStack.pop();
        mStack.push(encodeFunction(Function.In, arg1, encodeArray(args)));
        mNestingLevel--;
    }

    @Override
    public void enterBetween(@NotNull DynamoDbGrammarParser.BetweenContext ctx) {
        mNestingLevel++;
    }

    @Override
    public void exitBetween(@NotNull DynamoDbGrammarParser.BetweenContext ctx) {
        // Operand, lower bound and upper bound arrive in push order and are popped in reverse,
        // giving [Between, operand, low, high].
        byte[] arg3 = mStack.pop();
        byte[] arg2 = mStack.pop();
        byte[] arg1 = mStack.pop();
        mStack.push(encodeFunction(Function.Between, arg1, arg2, arg3));
        mNestingLevel--;
    }

    @Override
    public void enterFunctionCall(@NotNull DynamoDbGrammarParser.FunctionCallContext ctx) {
        // Condition and Filter reject if_not_exists and list_append, reject size at the top level,
        // and allow only size when nested. Update rejects the condition-only functions and allows
        // only if_not_exists when nested. KeyCondition and Projection get no checks here.
        String funcName = ctx.ID().getText();
        if (mType != null) {
            switch (mType) {
                case Condition:
                case Filter:
                    validateNotEquals(mType,funcName, "if_not_exists", "list_append");
                    // For example, "attribute_exists(size(a))" passes: the outer call is at level
                    // 0, and size is at level 1 only after this method increments the level.
                    if (mNestingLevel == 0 &&
                            funcName.toLowerCase().equals("size")) {
                        // size() may only be used nested inside another expression
                        String expTypeStr = mType == null ? "" : mType.name();
                        throw new IllegalArgumentException("Invalid " + expTypeStr
                                + "Expression: The function is not allowed to be used this way in an expression");
                    }
                    if (mNestingLevel > 0 && !funcName.toLowerCase().equals("size")) {
                        throw new IllegalArgumentException("Only size() function is allowed to be nested");
                    }
                    break;
                case Update:
                    validateNotEquals(mType,funcName, "attribute_exists", "attribute_not_exists", "attribute_type",
                            "begins_with", "contains", "size");
                    // In "SET a = a + if_not_exists(b, :z)" the plus sign raises the nesting
                    // level, so if_not_exists is allowed there, while list_append in the same
                    // place is rejected.
                    if (mNestingLevel > 0 && !funcName.equalsIgnoreCase("if_not_exists")) {
                        throw new IllegalArgumentException("Only if_not_exists() function can be nested");
                    }
                    break;
            }
        }
        mNestingLevel++;
    }

    /**
     * Matching is case-insensitive, so "SIZE" is rejected in an update just like "size".
     */
    private void validateNotEquals(ExpressionType expType, String actual, String... notExpected) {
        for (String n : notExpected) {
            if (actual.equalsIgnoreCase(n)) {
                String expTypeStr = expType == null ? "" : expType.name();
                throw new IllegalArgumentException("Invalid " + expTypeStr
                        + "Expression: The function is not allowed in a " + expTypeStr.toLowerCase() + " expression");
            }
        }
    }


    @Override
    public void exitFunctionCall(@NotNull DynamoDbGrammarParser.FunctionCallContext ctx) {
        String funcName = ctx.ID().getText();
        Function func = null;
        // Function names are matched case-insensitively; an unknown name fails here even for kinds
        // that skipped the checks in enterFunctionCall.
        switch (funcName.toLowerCase()) {
            case "attribute_exists": func = Function.AttributeExists; break;
            case "attribute_not_exists": func = Function.AttributeNotExists; break;
            case "attribute_type": func = Function.AttributeType; break;
            case "begins_with": func = Function.BeginsWith; break;
            case "contains": func = Function.Contains; break;
            case "size": func = Function.Size; break;
            case "if_not_exists": func = Function.IfNotExists; break;
            case "list_append": func = Function.ListAppend; break;
            default:
                throw new IllegalArgumentException("Invalid "+ mType.name()+ "Expression: Invalid function name: function: " + funcName.toLowerCase());
        }
        // Children are name, '(', n arguments, n - 1 commas and ')', which is 2n + 2 in total; for
        // contains(a, :v) that gives (6 - 2) / 2 = 2.
        int numArgs = (ctx.getChildCount() - 2) / 2;
        byte[][] args = new byte[numArgs][];
        while (numArgs-- > 0) {
            args[numArgs] = mStack.pop();
        }
        mStack.push(encodeFunction(func, args));
        // Matches the increment in enterFunctionCall so the nesting level returns to zero after
        // the walk.
        mNestingLevel--;
    }

    @Override
    public void exitProjection(@NotNull DynamoDbGrammarParser.ProjectionContext ctx) {
        // n paths separated by n - 1 commas make 2n - 1 children; for "a, b.c" that gives (3 + 1)
        // / 2 = 2.
        int numPaths = (ctx.getChildCount() + 1) / 2;
        byte[][] paths = new byte[numPaths][];
        while (numPaths-- > 0) {
            paths[numPaths] = mStack.pop();
        }
        mStack.push(encodeArray(paths));
    }

    @Override
    public void exitUpdate(@NotNull DynamoDbGrammarParser.UpdateContext ctx) {
        // Takes the whole stack as this update's actions, which holds only because the stack was
        // empty when the walk started; the actions keep source order.
        byte[][] updates = new byte[mStack.size()][];
        int remaining = mStack.size();
        while (remaining > 0) {
            updates[--remaining] = mStack.pop();
        }
        mStack.push(encodeArray(updates));
    }

    @Override
    public void exitSet_action(@NotNull DynamoDbGrammarParser.Set_actionContext ctx) {
        // The path is pushed before the assigned operand, giving [SetAction, path, operand].
        byte[] operand = mStack.pop();
        byte[] path = mStack.pop();
        mStack.push(encodeFunction(Function.SetAction, path, operand));
    }

    @Override
    public void exitRemove_action(@NotNull DynamoDbGrammarParser.Remove_actionContext ctx) {
        byte[] path = mStack.pop();
        // Remove carries only a path, so the result has one argument.
        mStack.push(encodeFunction(Function.RemoveAction, new byte[][] {path}));
    }

    @Override
    public void exitAdd_action(@NotNull DynamoDbGrammarParser.Add_actionContext ctx) {
        // Path and value are popped in reverse push order for both ADD and DELETE actions.
        byte[] value = mStack.pop();
        byte[] path = mStack.pop();
        mStack.push(encodeFunction(Function.AddAction, path, value));
    }

    @Override
    public void exitDelete_action(@NotNull DynamoDbGrammarParser.Delete_actionContext ctx) {
        byte[] value = mStack.pop();
        byte[] path = mStack.pop();
        mStack.push(encodeFunction(Function.DeleteAction, path, value));
    }

    @Override
    public void enterPlusMinus(@NotNull DynamoDbGrammarParser.PlusMinusContext ctx) {
        mNestingLevel++;
    }

    @Override
    public void exitPlusMinus(@NotNull DynamoDbGrammarParser.PlusMinusContext ctx) {
        byte[] op2 = mStack.pop();
        byte[] op1 = mStack.pop();

        Function func = null;
        // Child 1 is the operator between the two operands.
        String operator = ctx.getChild(1).getText();
        switch (operator) {
            case "+" : func = Function.Plus; break;
            case "-" : func = Function.Minus; break;
            default: throw new IllegalArgumentException("Must be +/-");
        }
        mStack.push(encodeFunction(func, op1, op2));
        mNestingLevel--;
    }

    /**
     * Produces [code, args...] with an array length of args + 1. The code is the enum ordinal, so
     * reordering Function changes the encoded format.
     */
    private byte[] encodeFunction(Function func, byte[]... arguments) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        tail = mPool.chainAppendCborArrayPrefix(tail, arguments.length + 1);
        tail = mPool.chainAppendCborInteger(tail, func.ordinal());
        for (int i = 0; i < arguments.length; ++i) {
            tail = mPool.chainAppend(tail, arguments[i]);
        }
        return mPool.chainCopyAndRecycle(head, 0);
    }

    /**
     * Fails if the placeholder has no value, marks it used, and gives a new index only on first
     * use; "x = :v AND y = :v" encodes both as [Variable, 0] with one constant.
     */
    private byte[] encodeVariable(String varName) {
        String fullName = ATTRIBUTE_VALUE_PREFIX + varName;
        AttributeValue val = mExpressionAttributeValues.get(fullName);
        if (val == null) {
            throw new IllegalArgumentException("Invalid "+ mType.name()+ "Expression:"
                    +" An expression attribute value used in expression is not defined: attribute value: " + fullName);
        }
        mUnusedExpressionAttributeValues.remove(fullName);

        Integer varId = mVariableIdByName.get(varName);
        if (varId == null) {
            varId = mVariableValues.size();
            mVariableIdByName.put(varName, varId);
            mVariableValues.add(encodeAttributeValue(val));
        }

        Segment tail;
        Segment head = tail = mPool.alloc();
        tail = mPool.chainAppendCborArrayPrefix(tail, 2);
        tail = mPool.chainAppendCborInteger(tail, Function.Variable.ordinal());  // function code
        tail = mPool.chainAppendCborInteger(tail, varId);
        return mPool.chainCopyAndRecycle(head, 0);
    }

    /**
     * Writes a CBOR array header with the element count, followed by the already-encoded elements
     * as they are.
     */
    private byte[] encodeArray(byte[]... arguments) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        tail =mPool.chainAppendCborArrayPrefix(tail, arguments.length);
        for (int i = 0; i < arguments.length; ++i) {
            tail = mPool.chainAppend(tail, arguments[i]);
        }
        return mPool.chainCopyAndRecycle(head, 0);
    }

    /**
     * Tagging keeps list indexes distinct from path names, which are encoded as CBOR text strings.
     */
    private byte[] encodeListAccess(int ordinal) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        //Wrap the integer ordinal inside a CBOR tag with value 3324
        tail = mPool.chainAppendCborTypePrefix(tail, 192, 3324);
        tail = mPool.chainAppendCborInteger(tail, ordinal);
        return mPool.chainCopyAndRecycle(head, 0);
    }

    /**
     * A bare integer rather than an array, consumed only by exitComparator.
     */
    private byte[] encodeFunctionCode(Function func) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        tail = mPool.chainAppendCborInteger(tail, func.ordinal());
        return mPool.chainCopyAndRecycle(head, 0);
    }

    private byte[] encodeDocumentPathElement(String str) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        tail = mPool.chainAppendCborString(tail, str);
        return mPool.chainCopyAndRecycle(head, 0);
    }

    private byte[] encodeAttributeValue(AttributeValue val) {
        Segment tail;
        Segment head = tail = mPool.alloc();
        // The encoder appends into the chain that starts at head, so its returned tail is not
        // needed for the copy.
        AttributeValueEncoder.encodeAttributeValue(mPool, tail, val);
        return mPool.chainCopyAndRecycle(head, 0);
    }

    /**
     * A walk that left extra or missing fragments, or an unbalanced nesting count, is rejected
     * here before its result is used.
     */
    private void validateIntermediateState() {
        if (mStack.size() != 1) {
            throw new IllegalArgumentException("Invalid " + mType.name() + "Expression, Stack size = "
                    + mStack.size());
        }
        if (mNestingLevel != 0) {
            throw new IllegalArgumentException("Invalid " + mType.name() + "Expression, Nesting level = "
                    + mNestingLevel);
        }
    }

    /**
     * The sets accumulate over all expressions in the call, so this check only works once every
     * expression has been encoded.
     */
    private void validateFinalState() {
        if (!mUnusedExpressionAttributeNames.isEmpty()) {
            String names = joinNames(mUnusedExpressionAttributeNames);
            throw new IllegalArgumentException(
                    "Value provided in ExpressionAttributeNames unused in expressions: keys: {"
                            + names + "}");
        }
        if (!mUnusedExpressionAttributeValues.isEmpty()) {
            String names = joinNames(mUnusedExpressionAttributeValues);
            throw new IllegalArgumentException(
                    "Value provided in ExpressionAttributeValues unused in expressions: keys: {"
                            + names + "}");
        }
    }

    /**
     * Joins the names with ", "; the order follows the set's iteration order, not the order of the
     * input map.
     */
    private static String joinNames(Collection<String> names) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String name : names) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Stack implementation that behaves like default stack but
     * it has borders. If maximum capacity exceeded
     * it throws IllegalArgumentException with specific text
     */
    class BoundedSizeStack<E> extends Stack<E> {

        private static final long serialVersionUID = 1L;
        private final int mMaxSize;

        BoundedSizeStack(int maxSize) {
            mMaxSize = maxSize;
        }

        @Override
        public E push(E item) {
            // The size is checked before adding, so with a maximum of 750 the 751st push throws
            // and the stack never exceeds 750 entries.
            if (size() >= mMaxSize) {
                throw new IllegalArgumentException("Invalid " + mType.name() + "Expression: "
                        + "The expression contains too many operators " + mMaxSize);
            }
            return super.push(item);
        }
    }
}
