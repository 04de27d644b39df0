package app.ui

/**
 * A status line with an optional action.
 */
class StatusMessage(
    val success: Boolean,
    val text: String,
    val action: (() -> Unit)? = null,
    val retryLabel: String = "Add anyway",
    val detail: Pair<String, () -> Any?>? = null
) {
    /** The line's text under the name CaptureActions reads it by. */
    val message: String get() = text
}
