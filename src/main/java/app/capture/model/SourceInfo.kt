package app.capture.model

/** Where a captured record came from. */
data class SourceInfo(
    val appLabel: String,
    val packageName: String = "",
    val capturedAtMillis: Long,
    val capturedBy: String,
    val originalText: String,
    val manual: Boolean,
    val url: String = "",
    val pageTitle: String = "",
    val sender: String = "",
    val subject: String = "",
    val chat: String = "",
    val method: String = "",
)
