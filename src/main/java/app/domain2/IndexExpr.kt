package app.domain2

/**
 * index is a full expression, so an index need not be a literal.
 */
class IndexExpr(val base: Expr, val index: Expr) : Expr()
