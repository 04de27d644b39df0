package app.domain2

/**
 * A literal: a number, a string, true, false or null.
 */
class ConstExpr(val value: Any?) : Expr()
