package app.overlay

import android.graphics.Bitmap
import app.address.Extraction
import com.synoria.capture.assist.AssistResult

class CaptureRequest(
    val screenText: String,
    val bitmap: Bitmap?,
    val label: String?,
    val timestamp: Long,
    val source: String = "",
    val flagged: Boolean,
    val extra: String? = null,
    val assistResult: AssistResult? = null,
) {
    /**
     * Volatile lets a value cached on one thread be seen by others without locking.
     */
    @Volatile
    internal var cachedInfo: Extraction? = null

    /** The files the capture brings along (a picked call recording), for the form's attachments. */
    var files: List<app.attachment.SharedFile> = emptyList()

    /**
     * A capture under the bubble shortcut's names: [captureType] is the kind label ([source] of
     * the primary constructor), [source] the label, [shortcutId] the record type to open; [group]
     * (a group chat) is not kept.
     */
    constructor(
        source: String,
        text: String?,
        image: Bitmap?,
        timestampMs: Long,
        captureType: String,
        @Suppress("UNUSED_PARAMETER") group: Boolean,
        shortcutId: String?,
    ) : this(text.orEmpty(), image, source.ifEmpty { null }, timestampMs, captureType, image != null, shortcutId)
}
