package app.form

/**
 * What a saved capture carries about where it came from: the source link, the source details,
 * an automatic screenshot, and a note in the record's log.
 */
data class CallContact(
    val includeSourceUrl: Boolean = true,
    val includeSourceDetails: Boolean = true,
    val autoScreenshot: Boolean = true,
    val addLogNote: Boolean = true,
)
