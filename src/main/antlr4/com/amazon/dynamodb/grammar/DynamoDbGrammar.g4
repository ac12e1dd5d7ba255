/*
 * Grammar for DynamoDB expression strings: projection, condition (also used for filter and key
 * condition) and update expressions.
 *
 * The parse tree is consumed by com.amazon.dax.bits.expr.CborSExprGenerator, a listener that keeps
 * an operand stack. Rule names, alternative labels and the number of direct children of some
 * contexts are part of that contract; the comments marked "listener:" say which.
 */
grammar DynamoDbGrammar;

// Entry points: EOF makes trailing input a syntax error. DynamoDbExpressionParser returns these.
projection_
    : projection EOF
    ;

condition_
    : condition EOF
    ;

update_
    : update EOF
    ;

// listener: exitProjection counts (getChildCount() + 1) / 2 paths: path (',' path)*.
projection
    : path (',' path)*
    ;

// listener: exitPath pops one entry per direct child, so each child must push exactly one: the
// '.' is wrapped with its id in MapAccess.
path
    : id path_element*
    ;

path_element
    : '.' id                                        # MapAccess
    | '[' INDEX ']'                                 # ListAccess   // listener: getText() is "[n]"
    ;

// listener: exitId reads getText(); a leading '#' marks a name placeholder.
id
    : ID
    | ATTRIBUTE_NAME_SUB
    ;

// listener: exitLiteralSub reads getText() and drops the leading ':'.
literal
    : ATTRIBUTE_VALUE_SUB                           # LiteralSub
    ;

// Precedence, highest first: comparators, IN, BETWEEN, functions, parentheses, NOT, AND, OR.
// An earlier alternative binds tighter, so NOT a AND b OR c parses as ((NOT a) AND b) OR c.
condition
    : operand comparator_symbol operand             # Comparator
      // listener: exitIn counts 1 + (getChildCount() - 3) / 2 arguments.
    | operand IN '(' operand (',' operand)* ')'     # In
    | operand BETWEEN operand AND operand           # Between
    | functionCall                                  # FunctionCondition
      // "((...))" is rejected by DynamoDbExpressionParser with RedundantParenthesesException.
    | '(' condition ')'                             # ConditionGrouping
    | NOT condition                                 # Negation
    | condition AND condition                       # And
    | condition OR condition                        # Or
    ;

// listener: its own rule, so its code is pushed between the two operands.
comparator_symbol
    : '='
    | '<>'
    | '<'
    | '<='
    | '>'
    | '>='
    ;

operand
    : path
    | literal
    | functionCall
    ;

// listener: ID() names the function (checked by the listener, so names are not keywords); the
// argument count is (getChildCount() - 2) / 2.
functionCall
    : ID '(' operand (',' operand)* ')'
    ;

// listener: exitUpdate wraps every entry on the stack, one per action, in source order.
update
    : update_clause+
    ;

update_clause
    : set_clause
    | remove_clause
    | add_clause
    | delete_clause
    ;

set_clause
    : SET set_action (',' set_action)*
    ;

// listener: the '=' is a plain token, not comparator_symbol (which would push a code).
set_action
    : path '=' set_value
    ;

set_value
    : operand                                       # SetOperand
    | operand ('+' | '-') operand                   # PlusMinus    // listener: getChild(1) is the operator
    ;

remove_clause
    : REMOVE remove_action (',' remove_action)*
    ;

remove_action
    : path
    ;

add_clause
    : ADD add_action (',' add_action)*
    ;

add_action
    : path literal
    ;

delete_clause
    : DELETE delete_action (',' delete_action)*
    ;

delete_action
    : path literal
    ;

// Keywords are case-insensitive and come before ID, so a bare keyword is never a name.
AND     : A N D ;
OR      : O R ;
NOT     : N O T ;
BETWEEN : B E T W E E N ;
IN      : I N ;
SET     : S E T ;
REMOVE  : R E M O V E ;
ADD     : A D D ;
DELETE  : D E L E T E ;

EQ       : '=' ;
NE       : '<>' ;
LT       : '<' ;
LE       : '<=' ;
GT       : '>' ;
GE       : '>=' ;
PLUS     : '+' ;
MINUS    : '-' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
COMMA    : ',' ;
DOT      : '.' ;

ID                  : [a-zA-Z_] [a-zA-Z0-9_]* ;
// The same character set that AttributeValueEncoder.checkExprParams accepts.
ATTRIBUTE_NAME_SUB  : '#' [a-zA-Z0-9_]+ ;
ATTRIBUTE_VALUE_SUB : ':' [a-zA-Z0-9_]+ ;
// Any length: the listener reports an index too large for int.
INDEX               : [0-9]+ ;

WS : [ \t\r\n]+ -> skip ;

// Any other character is a token no rule accepts, so the parser reports it as a syntax error.
UNKNOWN : . ;

fragment A : [aA] ;
fragment B : [bB] ;
fragment D : [dD] ;
fragment E : [eE] ;
fragment I : [iI] ;
fragment L : [lL] ;
fragment M : [mM] ;
fragment N : [nN] ;
fragment O : [oO] ;
fragment R : [rR] ;
fragment S : [sS] ;
fragment T : [tT] ;
fragment V : [vV] ;
fragment W : [wW] ;
