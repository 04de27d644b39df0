/*
 * Runs a Latin and a Devanagari ML Kit recognizer in parallel on a bitmap, inverting it first when
 * its average brightness is dark. Overlapping lines are then removed and the rest are grouped into
 * rows read left to right. When the first pass finds enough Devanagari or Gurmukhi characters
 * without high confidence, the early rows go to the callback, OcrRecognizeSuspend runs a second
 * pass, and the two passes are merged row by row. The shared recognizers are created on demand and
 * closed by cleanupTask 25 seconds after the last processBitmap call.
 */
package app.address

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Handler
import android.os.HandlerThread
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import app.ui.OcrRecognizeSuspend
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object OcrProcessor {
    /**
     * Null until the first extraction and again after cleanupTask runs; extractText creates a new
     * client whenever the field is null.
     */
    var recognizer: TextRecognizer? = null
    var hindiRecognizer: TextRecognizer? = null
    /**
     * The cleanup thread starts on the first access to value, and cleanupTask is posted on it.
     */
    internal val handlerProvider = lazy {
        Handler(
            HandlerThread("OcrCleanup").apply { start() }.looper
        )
    }

    // Releases the recognizers after a period without OCR work
    internal val cleanupTask = Runnable {
        recognizer?.close(); recognizer = null
        hindiRecognizer?.close(); hindiRecognizer = null
    }

    /**
     * Suspends until the ML Kit task completes, flattening blocks into lines; lines without a
     * bounding box are dropped.
     */
    suspend fun recognizeText(r: TextRecognizer, bitmap: Bitmap): List<TextLine> = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        r.process(image)
            .addOnSuccessListener { text ->
                cont.resume(text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
                    line.boundingBox?.let { box ->
                        TextLine(text = line.text, topY = box.top, leftX = box.left, h = box.height(), confidence = line.confidence)
                    }
                })
            }
            .addOnFailureListener { cont.resumeWithException(it) }
    }

    /**
     * Keeps the first line, top to bottom, of each near-duplicate cluster. For example, "12 Main
     * Road" and "Main Road 12" normalize to strings where neither contains the other, but their
     * word sets overlap 3/3 = 1.0 > 0.6, so the lower one is dropped if the two are vertically
     * close.
     */
    fun removeDuplicateLines(all: ArrayList<TextLine>): ArrayList<TextLine> {
        val deduped = ArrayList<TextLine>()
        for (line in all.sortedBy { it.topY }) {
            val lineText = line.text.normalizeForDedup()
            // Lines with fewer than two letters or digits are dropped outright, not just as
            // duplicates.
            if (lineText.length < 2) continue
            // Check vertical adjacency - only remove duplicates if they're close vertically
            if (deduped.any { existing ->
                val existingText = existing.text.normalizeForDedup()
                // With heights 20 and 24 the limit is 24/2+4 = 16, so topY values 100 and 110
                // count as close.
                val isVerticallyClose = Math.abs(existing.topY - line.topY) < (Math.max(existing.h, line.h) / 2 + 4)
                // The overlap is measured on sets of words, so the ratio compares the words, not
                // their order.
                isVerticallyClose && (existingText.contains(lineText) || lineText.contains(existingText) || existing.text.tokens().let { t -> line.text.tokens().let { t2 -> (if (t.isNotEmpty() && t2.isNotEmpty()) t.intersect(t2).size.toDouble() / minOf(t.size, t2.size) else 0.0) > 0.6 } })
            }) continue
            deduped.add(line)
        }
        return deduped
    }

    /**
     * For example, "Flat-4B" becomes "flat4b".
     */
    private fun String.normalizeForDedup() = lowercase().filter { it.isLetterOrDigit() }

    // Distinct words of the text, each normalized
    private fun String.tokens() = split(Regex("\\s+")).map { it.normalizeForDedup() }.filter { it.isNotEmpty() }.toSet()

    /**
     * A line joins the current row when its center is within max(10, half the row's tallest
     * height) of the row's first center. Example: anchor 50, tallest 30, new center 62 gives 12 <=
     * 15, so the line joins. Rows are joined by leftX with two spaces.
     */
    private fun buildLines(lines: ArrayList<TextLine>): ArrayList<String> {
        // Group lines whose vertical centers lie close to the first line of the current group
        val groups = ArrayList<ArrayList<TextLine>>()
        // Never compared on the first line, because groups is still empty then.
        var anchorCenter = Int.MIN_VALUE
        var maxHeight = 0
        for (line in lines.sortedBy { l -> l.topY + l.h / 2 }) {
            val center = line.topY + line.h / 2
            if (groups.isNotEmpty() && Math.abs(center - anchorCenter) <= Math.max(10, Math.max(maxHeight, line.h) / 2)) {
                groups.last().add(line)
                maxHeight = Math.max(maxHeight, line.h)
                continue
            }
            groups.add(arrayListOf(line))
            anchorCenter = center
            maxHeight = line.h
        }
        val joined = ArrayList<String>()
        for (group in groups) {
            joined.add(group.sortedBy { it.leftX }.joinToString("  ") { it.text })
        }
        // Drops rows whose trimmed text matches ScriptCounter.EMPTY.
        return joined.filterTo(ArrayList()) { s -> !ScriptCounter.EMPTY.matches(s.trim()) }
    }

    suspend fun processBitmap(bitmap: Bitmap, p: suspend (ArrayList<String>) -> Unit): ArrayList<String> {
        // Cancels a pending close so the recognizers stay open during extraction; finally
        // reschedules it even on failure or cancellation.
        handlerProvider.value.removeCallbacks(cleanupTask)
        return try { extractText(bitmap, p) } finally { scheduleCleanup() }
    }

    internal fun scheduleCleanup() {
        handlerProvider.value.removeCallbacks(cleanupTask)
        handlerProvider.value.postDelayed(cleanupTask, 25_000L)
    }

    suspend fun extractText(bitmap: Bitmap, p: suspend (ArrayList<String>) -> Unit): ArrayList<String> {
        val startNanos = System.nanoTime()
        // A 64x64 thumbnail is enough to estimate mean luminance with 30/59/11 percent RGB
        // weights. A uniform gray of 100 gives a mean of 100 < 110, so that image is inverted.
        val thumb = Bitmap.createScaledBitmap(bitmap, 64, 64, true)
        val px = IntArray(64*64).also { thumb.getPixels(it, 0, 64, 0, 0, 64, 64) }
        var lightPx = 0L; for (c in px) lightPx += ((c shr 16 and 0xFF) * 30 + (c shr 8 and 0xFF) * 59 + (c and 0xFF) * 11) / 100
        // createScaledBitmap can return the source itself, which must not be recycled.
        if (thumb != bitmap) thumb.recycle()
        // Dark images are inverted before recognition
        val image = if (lightPx / px.size < 110) Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).also { out ->
            val matrix = ColorMatrix(floatArrayOf(-1f,0f,0f,0f,255f, 0f,-1f,0f,0f,255f, 0f,0f,-1f,0f,255f, 0f,0f,0f,1f,0f))
            Canvas(out).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
        } else bitmap

        val fr = ArrayList<TextLine>()
        // Both recognizers run concurrently; Latin lines come before Devanagari lines.
        fr += coroutineScope {
            val latin = recognizer ?: TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also { recognizer = it }
            val devanagari = hindiRecognizer ?: TextRecognition.getClient(DevanagariTextRecognizerOptions.Builder().build()).also { hindiRecognizer = it }
            val latinLines = async { recognizeText(latin, image) }
            val devanagariLines = async { recognizeText(devanagari, image) }
            latinLines.await() + devanagariLines.await()
        }
        val earlyResult = buildLines(removeDuplicateLines(fr))
        var needSecondPass = true
        if (earlyResult.isNotEmpty()) {
            // Fewer than 6 Devanagari plus Gurmukhi characters ends the work here. Otherwise the
            // first pass is accepted only if every strong Devanagari line has confidence >= 0.8
            // and no Gurmukhi appears. An empty early result always takes the second pass.
            val scriptCount = fr.sumOf { l -> ScriptCounter.countDevanagari(l) + ScriptCounter.countGurmukhi(l) }
            if (scriptCount < 6) {
                needSecondPass = false
            } else {
                val strong = fr.filter { l -> ScriptCounter.countDevanagari(l) >= 3 }
                val confident = strong.isNotEmpty() && strong.all { l -> l.confidence >= 0.8f } &&
                    fr.none { l -> ScriptCounter.countGurmukhi(l) > 0 }
                needSecondPass = !confident
            }
        }
        if (!needSecondPass) {
            // Only the inverted copy is recycled; the caller's bitmap is left alone.
            if (image != bitmap) image.recycle()
            return earlyResult
        }
        // The caller receives the early rows before the slower second pass.
        p(earlyResult)
        val tess: List<TextLine> = @Suppress("UNCHECKED_CAST") withContext(Dispatchers.Default, OcrRecognizeSuspend(image, null, 2) as suspend kotlinx.coroutines.CoroutineScope.() -> List<TextLine>)
        // Keep second-pass lines unless a confident first-pass line covers the same row
        val kept = tess.filter { t -> fr.none { m -> Math.abs(t.topY - m.topY) < Math.max(t.h, m.h) && ScriptCounter.countDevanagari(m) >= 3 && m.confidence > t.confidence } }
        val all = ArrayList<TextLine>(kept)
        // A first-pass line returns only when no kept second-pass line sits within the taller
        // height of its topY, so each row comes from one pass.
        all += fr.filter { m -> kept.none { k -> Math.abs(k.topY - m.topY) < Math.max(k.h, m.h) } }
        if (image != bitmap) image.recycle()
        return buildLines(removeDuplicateLines(all))
    }

}
