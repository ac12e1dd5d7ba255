/*
 * Turns a parser syntax error into an IllegalArgumentException thrown from the error callback,
 * which stops parsing at the first error.
 */
package com.amazon.dax.bits.expr;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Turns the first syntax error in an expression into an IllegalArgumentException, which the
 * client reports as a validation error.
 */
class ExpressionErrorListener extends BaseErrorListener {
    private final String mExpression;
    private final String mTypeStr;  // e.g. "ConditionExpression"

    ExpressionErrorListener(String expression, String typeStr) {
        mExpression = expression;
        mTypeStr = typeStr;
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                            int charPositionInLine, String msg, RecognitionException e) {
        // Lexer errors pass no Token, so the parser's message is used instead.
        String token = offendingSymbol instanceof Token ? ((Token) offendingSymbol).getText() : msg;
        // Clamped so substring never runs past the end; e.g. position 25 in a 20-character
        // expression gives pos 20, and the snippet covers characters 10 to 20.
        int pos = Math.min(charPositionInLine, mExpression.length());
        throw new IllegalArgumentException("Invalid " + mTypeStr + ": Syntax error; token: \"" + token
                + "\", near: \"" + mExpression.substring(Math.max(0, pos - 10),
                Math.min(mExpression.length(), pos + 10)) + "\"");
    }
}
