package app.menu2

/** Thrown by [FieldsLoader] when the probe has run out of its time before reading a model's fields. */
class StaleFieldsException : Exception()
