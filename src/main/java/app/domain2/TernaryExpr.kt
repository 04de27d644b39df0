package app.domain2

/**
 * Holds "body if cond else other"; body is parsed before the "if", then cond, then other after the
 * "else".
 */
internal class TernaryExpr(val body: Expr, val cond: Expr, val other: Expr) : Expr()
