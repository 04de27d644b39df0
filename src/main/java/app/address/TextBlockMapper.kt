package app.address

import com.google.mlkit.vision.text.Text
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Flattens ML Kit text blocks into trimmed, positioned lines; lines without a
// bounding box or with blank text are skipped. The result is passed to the sink.
class TextBlockMapper(
    val sink: CancellableContinuation<List<app.address.TextLine>>,
) : (Text) -> Unit {
    override fun invoke(result: Text) {
        val lines = ArrayList<app.address.TextLine>()
        for (block in result.textBlocks) {
            val blockLines = ArrayList<app.address.TextLine>()
            for (line in block.lines) {
                // Position fields need a box, so unpositioned lines are dropped.
                val box = line.boundingBox ?: continue
                val text = line.text.trim()
                // Trimming first means whitespace-only lines are also skipped.
                if (text.isEmpty()) continue
                blockLines.add(
                    app.address.TextLine(
                        text = text,
                        topY = box.top,
                        leftX = box.left,
                        h = box.height(),
                        confidence = line.confidence
                    )
                )
            }
            lines.addAll(blockLines)
        }
        // Called once per result, even when every line was skipped and the list is empty.
        sink.resume(lines)
    }
}
