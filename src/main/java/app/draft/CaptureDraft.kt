package app.draft

import android.graphics.Bitmap
import com.synoria.capture.assist.AssistResult
import app.overlay.CaptureRequest

/**
 * A capture to fill the form with, in the compiled default-argument form: each set bit of [mask]
 * takes CaptureRequest's default instead (16 source, 64 extra, 128 assistResult).
 */
fun CaptureDraft(
    screenText: String,
    bitmap: Bitmap?,
    label: String?,
    timestamp: Long,
    source: String,
    flagged: Boolean,
    extra: String?,
    assistResult: AssistResult?,
    mask: Int,
): CaptureRequest = CaptureRequest(
    screenText,
    bitmap,
    label,
    timestamp,
    if (mask and 16 != 0) "" else source,
    flagged,
    if (mask and 64 != 0) null else extra,
    if (mask and 128 != 0) null else assistResult,
)
