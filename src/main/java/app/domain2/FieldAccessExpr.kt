/*
 * Expression node pairing a base expression with a field name.
 */
package app.domain2

class FieldAccessExpr(val base: Expr, val fieldName: String) : Expr()
