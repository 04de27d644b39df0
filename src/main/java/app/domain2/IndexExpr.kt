package app.domain2

/**
 * idx is a full expression, so an index need not be a literal.
 */
class IndexExpr(val base: Expr, val idx: Expr) : Expr()
