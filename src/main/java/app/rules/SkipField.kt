package app.rules

/** Skips [field], giving [why]. */
data class SkipField(val field: String, val why: String) : ContentItem() {
    /**
     * Renders field first; equality still compares both field and why.
     */
    override fun toString(): String = "Skip(field=$field, why=$why)"
}
