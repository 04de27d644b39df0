package app.domain2

/**
 * A dict literal, its key and value expressions in source order.
 */
class DictExpr(val items: List<Pair<Expr, Expr>>) : Expr()
