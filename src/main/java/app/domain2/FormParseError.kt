package app.domain2

/**
 * The outcome of loading a record type's form: [FormParseSuccess], or [FormRuleError] with the
 * reason to show.
 */
sealed class FormParseError
