package app.rules

/**
 * What ContactReviewer.review checks a form against: [state] is the calling code (digits are
 * read, as SmartPrefs.callingCode), [currency] the form's currency, the captured text
 * ([getHolder]), the fields the user selected ([checkedFields], null = all), the switched-off
 * checks ([enabledChecks], as SmartPrefs.checks) and the form's own field [labels].
 */
class ReviewContext(
    val state: String,
    val currency: String,
    val text: String,
    val checkedFields: Set<String>?,
    val enabledChecks: Map<String, Boolean>,
    val labels: Map<String, String>,
) {
    /** The captured text the regional, amount and subject checks scan. */
    fun getHolder(): String = text
}
