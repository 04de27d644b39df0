package app.domain2

/**
 * An expression that cannot be read or evaluated; the evaluator turns it into its fallback value.
 */
class ParseException(message: String) : RuntimeException(message)
