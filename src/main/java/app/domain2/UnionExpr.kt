/*
 * Expression node: a first operand, then string-tagged following operands.
 */
package app.domain2

class UnionExpr(val first: Expr, val rest: ArrayList<Pair<String, Expr>>) : Expr()
