package app.text

/** Plain one-line text from user input. */
object TextCleaner {
    /** Null gives ""; control characters become spaces, whitespace collapses and ends are trimmed. */
    @JvmStatic
    fun clean(s: String?): String =
        (s ?: "").replace(Regex("\\p{Cntrl}"), " ").replace(Regex("\\s+"), " ").trim()
}
