package app.summary

/** A short summary of what a screen is about: its [title] and its lines; [NONE] when there is nothing to say. */
data class Summary(val title: String, val lines: List<String>) {
    fun isEmpty(): Boolean = title.isBlank() && lines.isEmpty()

    /** Equal for the same title and lines, so a repeat of the same summary can be told apart from a new one. */
    fun key(): String = (listOf(title) + lines).joinToString("\u0001").hashCode().toUInt().toString(16)

    companion object {
        @JvmField val NONE = Summary("", emptyList())
    }
}
