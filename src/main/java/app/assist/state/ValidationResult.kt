/*
 * Holds file validation state for one media source, and selectedCount counts the selected rows
 * afresh on each call.
 */
package app.assist.state

import app.media.MediaSource

class ValidationResult(
    val needsAccess: Boolean = false,
    val source: MediaSource,
    val entries: List<FileRow> = emptyList(),
    val loading: Boolean = false,
    val message: String = "",
    val attachedCount: Int = 0,
) {
    /**
     * Recomputed on every access by scanning entries.
     */
    fun selectedCount(): Int = entries.count { it.selected }
}
