package app.capture.model

data class ErrorCard(
    val code: String,
    val message: String,
    val next: String,
    val retriable: Boolean,
    val ref: String,
    val detail: String,
    val outcomeUnknown: Boolean,
    val action: RecoveryAction,
) {
    /** The report text shared with support. */
    fun formatReport(): String = buildString {
        appendLine("Reference $ref")
        append("$code: $message")
        if (detail.isNotBlank()) { appendLine(); append(detail) }
    }

    /** The message and its hint in one line, as the screens show it. */
    val text: String get() = (message.trim() + " " + next.trim()).trim()
}
