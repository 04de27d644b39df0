package app.ui

/** An updated [value], or the same value refused with [error] (null when accepted). */
class ValueOrError<T>(val value: T, val error: String?)
