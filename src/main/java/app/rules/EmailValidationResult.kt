/*
 * Holds the outcome of checking one email address: its cleaned text, whether it is valid, a typo
 * pair with a suggestion, and three flags.
 */
package app.rules

data class EmailValidationResult(
    val cleaned: String,
    val valid: Boolean,
    val typoFrom: String?,
    val typoTo: String?,
    val suggestion: String?,
    val disposable: Boolean,
    val role: Boolean,
    val placeholder: Boolean,
) {
    /**
     * Prints as "Result(...)" rather than the class name, listing every field in declaration
     * order.
     */
    override fun toString(): String =
        "Result(cleaned=$cleaned, valid=$valid, typoFrom=$typoFrom, typoTo=$typoTo, suggestion=$suggestion, " +
            "disposable=$disposable, role=$role, placeholder=$placeholder)"
}
