package app.calls

/** Direction of a phone call; [label] is the lower-case word shown in notes ("incoming"). */
enum class CallDirection(private val text: String) {
    INCOMING("incoming"),
    OUTGOING("outgoing"),
    UNKNOWN("unknown");

    fun label(): String = text
}
