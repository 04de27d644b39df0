package app.rules

/** Result of validating rules: the rules and the errors found. */
data class Validated(val rules: List<SmartRule>, val errors: List<String>)
