package app.domain2

/**
 * A list or tuple literal; "()" and "[]" both give an empty one.
 */
class ListExpr(val items: List<Expr>) : Expr()
