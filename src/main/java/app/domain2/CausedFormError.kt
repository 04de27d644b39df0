/*
 * An Expr subclass that only wraps another Expr, exposed as cause.
 */
package app.domain2

class CausedFormError(val cause: Expr) : Expr()
