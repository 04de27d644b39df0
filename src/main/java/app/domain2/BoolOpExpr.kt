package app.domain2

/**
 * A chain of "and" (isAnd true) or "or" operands, evaluated left to right with short-circuit.
 */
class BoolOpExpr(val operands: List<Expr>, val isAnd: Boolean) : Expr()
