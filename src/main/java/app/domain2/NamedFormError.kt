/*
 * An Expr subclass holding a single name string and nothing else.
 */
package app.domain2

class NamedFormError(val name: String) : Expr()
