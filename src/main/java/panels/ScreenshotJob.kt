package panels

import android.graphics.Bitmap
import app.address.LeadExtractor
import app.address.OcrProcessor
import capture.Screenshot
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The on-device read of a shot ([bitmap] of [shot]; ActionRunnable2 18 starts it): when the capture
 * brought no screen text, the shot's text is read on the phone and the form's extraction made
 * from it, while the form still shows this capture. [completion] is the compiled form's
 * continuation slot; callers pass null.
 */
class ScreenshotJob(
    private val overlay: OverlayView,
    private val shot: Screenshot,
    private val bitmap: Bitmap,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (shot.screenText.isNotBlank()) return
        val text = withContext(Dispatchers.IO) {
            runCatching { OcrProcessor.processBitmap(bitmap) {}.joinToString("\n") }.getOrNull()
        }
        if (text.isNullOrBlank() || overlay.capture !== shot) return
        overlay.contact = LeadExtractor.extract(text, appLabel = shot.source.ifBlank { "Screen capture" })
    }
}
