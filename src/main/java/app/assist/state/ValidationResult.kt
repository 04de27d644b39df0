package app.assist.state

import app.media.MediaSource

class ValidationResult(
    val valid: Boolean,
    val source: MediaSource,
    val items: List<ValidatedItem>,
    val showError: Boolean = false,
    val message: String = "",
    val maxTotal: Int = 0,
) {
    /**
     * Recomputed on every access by scanning items.
     */
    val errorCount: Int get() = items.count { it.hasError }
}
