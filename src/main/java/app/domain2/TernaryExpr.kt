package app.domain2

/**
 * Holds "thenExpr if condExpr else elseExpr"; thenExpr is parsed before the "if", then condExpr,
 * then elseExpr after the "else".
 */
internal class TernaryExpr(val thenExpr: Expr, val condExpr: Expr, val elseExpr: Expr) : Expr()
