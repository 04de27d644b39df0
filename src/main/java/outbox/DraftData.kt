package outbox

import android.graphics.Bitmap
import androidx.emoji2.text.g_2

data class DraftData(
    val id: String,
    val typeId: String,
    val values: Map<String, Any?>,
    val extras: Map<String, Any?>,
    val captureText: String,
    val sourceLabel: String?,
    val capturedAt: Long,
    val planId: String?,
    val attachShot: Boolean,
    val createdAt: Long,
    val updatedAt: Long,
    val auto: Boolean,
    val hasScreenshot: Boolean
) {
    fun hasMeaningfulContent(): Boolean {
        if (captureText.isNotBlank()) return true
        // Underscore keys are skipped; null, false, blank strings and empty lists don't count, but
        // 0 does. Example: {"done": false, "notes": " "} has no content.
        if (values.filter { (key, value) ->
                !key.startsWith("_") &&
                value != null && value != false && (value !is String || value.isNotBlank()) &&
                (value !is List<*> || value.isNotEmpty())
            }.isNotEmpty()) return true
        // "_target" is the one underscore key that counts as content.
        if (values["_target"] != null) return true
        return false
    }

    /**
     * Short, human title for list rows: the record name if the capture has one, else the first
     * non-blank line of the raw text, else a placeholder.
     */
    fun displayTitle(): String {
        val fieldTitle = listOf("name", "title", "summary", "partner_name", "contact_name", "body")
            .firstNotNullOfOrNull { (values[it] as? String)?.trim()?.takeIf { s -> s.isNotEmpty() } }
        // Fields are tried in list order, so "name" beats "title"; titles are capped at 80
        // characters.
        if (fieldTitle != null) return fieldTitle.take(80)
        val firstLine = captureText.trim().lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        return (firstLine ?: "(empty)").take(80)
    }

    /** The draft's record type (the model id its form fields belong to), the company check's key. */
    val key: String get() = typeId

    companion object {
        /** [d] with only [auto] changed (BitmapTextCoroutine saves an auto-draft as a plain one). */
        @JvmStatic
        fun copy(d: DraftData, auto: Boolean): DraftData = d.copy(auto = auto)

        /**
         * Saves [draft] with [bitmap] as its screenshot (as [encoder] encodes it): as the auto-draft
         * of [sessionKey] when [auto], else as a plain draft. Returns the stored row, or [draft] when
         * it has nothing to keep.
         */
        fun fromCapture(encoder: g_2, bitmap: Bitmap, auto: Boolean, sessionKey: String, draft: DraftData): DraftData {
            val shot = encoder.b(bitmap)
            val drafts = AppContainer.drafts()
            return (if (auto) drafts.saveAutoDraft(sessionKey, draft, shot) else drafts.saveDraft(draft, shot)) ?: draft
        }
    }
}
