/*
 * Expression node holding a first operand, then character-tagged operands.
 */
package app.domain2

class ChainExpr(val first: Expr, val rest: ArrayList<Pair<Char, Expr>>) : Expr()
