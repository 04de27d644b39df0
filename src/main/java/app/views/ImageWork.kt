package app.views

import android.graphics.Bitmap
import app.address.OcrProcessor
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A scan of [bitmap]: [kind] 17 reads its Devanagari text lines (the recognizer is created once
 * and shared). [completion] is the compiled form's continuation slot; callers pass null.
 */
internal class ImageWork(
    private val bitmap: Bitmap,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        17 -> {
            val recognizer = synchronized(OcrProcessor) {
                OcrProcessor.hindiRecognizer
                    ?: TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build()).also { OcrProcessor.hindiRecognizer = it }
            }
            OcrProcessor.recognizeText(recognizer, bitmap)
        }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
