/*
 * Declares ActivityHost2, a FailureBase subclass that only forwards its message to the parent.
 */
package app.rules

class ActivityHost2(message: String) : FailureBase(message)
