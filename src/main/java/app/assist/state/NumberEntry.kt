package app.assist.state

/** A number with its [channel], a label and an occurrence count. */
class NumberEntry(
    val number: String,
    val channel: ContentState,
    val label: String,
    val occurrences: Int
) {
    /**
     * Format: number[channel,label,occurrences], with channel in its own string form.
     */
    override fun toString(): String {
        return "$number[$channel,$label,$occurrences]"
    }
}
