package app.domain2

/**
 * A method call on an attribute, such as d.get(k, default).
 */
class CallExpr(val target: FieldAccessExpr, val args: List<Expr>) : Expr()
