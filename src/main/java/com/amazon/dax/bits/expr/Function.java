package com.amazon.dax.bits.expr;

/** Expression node codes. The ordinal is the code on the wire, so the order must not change. */
public enum Function {
    /**
     * Equal is code 0 and Minus is code 26.
     */
    Equal,
    NotEqual,
    LessThan,
    LessEqual,
    GreaterThan,
    GreaterEqual,
    DocumentPath,
    Variable,
    And,
    Or,
    Not,
    In,
    Between,
    AttributeExists,
    AttributeNotExists,
    AttributeType,
    BeginsWith,
    Contains,
    Size,
    IfNotExists,
    ListAppend,
    SetAction,
    RemoveAction,
    AddAction,
    DeleteAction,
    Plus,
    /**
     * New codes may only be added after Minus.
     */
    Minus
}
