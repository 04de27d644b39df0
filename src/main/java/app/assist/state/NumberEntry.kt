package app.assist.state

/** A number with its [type], a label and an occurrence count. */
class NumberEntry(
    val number: String,
    val type: NumberType,
    val label: String,
    val occurrences: Int
) {
    /**
     * Format: number[type,label,occurrences], with type in its own string form.
     */
    override fun toString(): String {
        return "$number[$type,$label,$occurrences]"
    }

    /** The names AppServices and PropertyMapper read. */
    val value: String get() = number
    val score: Int get() = occurrences
    val count: Int get() = occurrences

    /** [type] and [number] as RecordEditDispatcher's summary reads them. */
    val role: NumberType get() = type
    val text: String get() = number
}
