/*
 * A FailureBase subclass that only forwards its message to the parent constructor.
 */
package app.rules

class ValidationException(message: String) : FailureBase(message)
