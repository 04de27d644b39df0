/*
 * Holds the operand of a "not" expression, which Parser wraps around the next notExpr.
 */
package app.domain2

internal class NotExpr(val operand: Expr) : Expr()
