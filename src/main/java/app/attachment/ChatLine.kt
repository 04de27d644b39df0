package app.attachment

/** One parsed chat line. */
class ChatLine(
    val title: String,
    val sender: String?,
    val time: String,
    val lineNumber: Int,
    val isSystem: Boolean,
    val lineKind: ChatLineKind?,
    val text: String?,
)
