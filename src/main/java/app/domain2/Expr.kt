package app.domain2

/**
 * A node of a parsed expression. The set is closed, so the evaluator's when covers every kind.
 */
sealed class Expr
