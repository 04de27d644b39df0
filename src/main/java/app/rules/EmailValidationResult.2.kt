package app.rules

/**
 * valid describes the cleaned address, not the typo suggestion.
 */
data class EmailValidationResult(
    val cleaned: String,
    val valid: Boolean,
    val typoFrom: String?,
    val typoTo: String?,
    val suggestion: String?,
    val disposable: Boolean,
    val role: Boolean,
    val placeholder: Boolean,
)
