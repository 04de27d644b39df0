package com.synoria.capture.assist

import android.graphics.Bitmap

/**
 * What one assistant capture gave: its [kind], the parsed screen (when Android shared its text),
 * the screenshot (owned by whoever receives the result), a user-facing [problem] and the timings.
 */
data class AssistResult(
    val kind: AssistKind,
    val parsed: ParsedScreen?,
    val screenshot: Bitmap?,
    val problem: String?,
    val appLabel: String,
    val timings: AssistTimings,
    val capturedAt: Long = System.currentTimeMillis(),
) {
    /** Neither text nor a picture to read came back. */
    val failed: Boolean get() = kind != AssistKind.TEXT && kind != AssistKind.OCR_FALLBACK
}
