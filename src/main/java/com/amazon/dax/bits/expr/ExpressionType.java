package com.amazon.dax.bits.expr;

/** The kinds of expression a request can carry; name() + "Expression" appears in messages. */
public enum ExpressionType {
    /**
     * Names appear in error messages as they stand, so renaming one changes user-visible text.
     */
    Condition,
    KeyCondition,
    Filter,
    Update,
    Projection
}
