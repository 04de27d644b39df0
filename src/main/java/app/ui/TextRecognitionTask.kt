/*
 * Runs one OCR job as a suspending call, chosen by the kind code. The jobs are: full processing
 * via OcrProcessor, plain recognition with the shared ML Kit recognizer, or a warm-up on a blank
 * image. Kinds 0 and 1 need a non-null bitmap, because !! throws on null.
 */
package app.ui

import android.graphics.Bitmap
import app.address.OcrProcessor
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal class TextRecognitionTask(
    private val kind: Int,
    private var bitmap: Bitmap?
) : suspend (CoroutineScope) -> Any? {

    /** The decompiled call form (bitmap, continuation, kind); the continuation slot is unused. */
    constructor(bitmap: Bitmap?, @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?, kind: Int) : this(kind, bitmap)

    override suspend fun invoke(scope: CoroutineScope): Any? = run()

    suspend fun run(): Any? {
        return when (kind) {
            0 -> OcrProcessor.processBitmap(bitmap!!) { }
            1 -> {
                // The recognizer is created once and shared.
                val recognizer = synchronized(OcrProcessor) {
                    // Locking on OcrProcessor keeps concurrent callers from creating two clients;
                    // the first caller stores the client it builds.
                    OcrProcessor.recognizer ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also { OcrProcessor.recognizer = it }
                }
                OcrProcessor.recognizeText(recognizer, bitmap!!)
            }
            else -> {
                val handler = OcrProcessor.handlerProvider.value
                // A pending cleanup is cancelled during warm-up, and scheduleCleanup in finally
                // re-arms it even if extraction throws.
                handler.removeCallbacks(OcrProcessor.cleanupTask)
                // The warm-up uses a blank 32×32 image; its errors are swallowed and it is always
                // recycled.
                val warmCandidate = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
                try {
                    // The field now points at the warm-up image, so the task drops its earlier
                    // bitmap.
                    bitmap = warmCandidate
                    coroutineScope { OcrProcessor.extractText(warmCandidate) { } }
                } catch (_: Exception) {
                } finally {
                    warmCandidate.recycle()
                    OcrProcessor.scheduleCleanup()
                }
                Unit
            }
        }
    }
}
