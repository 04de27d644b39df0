package app.shortcut

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.media.Category
import app.media.ClassifiedItem
import app.media.ContentState
import app.media.MediaRef
import app.media.PendingAttachment
import app.ui.FeedItem
import calendar.sync.AttachmentsView
import calendar.sync.FileListPanel

/**
 * SetupActionTask's kinds 14 to 16, which nothing builds, moved here as they were: they read
 * AttachmentsView members (actions, textResources' FeedItem host) that exist nowhere.
 */
class SetupActionTask2(
    val target: Any?,
    val mode: Int,
    val payload: Any?,
) : () -> Any? {

    override fun invoke(): Any? = when (mode) {
        14 -> {
            val m = target as PendingAttachment
            val n = payload as AttachmentsView
            val bytes = m.data
            if (bytes != null) {
                run decode@{
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    // The first pass reads only the size. A width of 0 or less means the bytes are
                    // not a decodable image.
                    if (bounds.outWidth <= 0) return@decode null
                    var sampleSize = 1
                    // Doubles the sample size while both halved sides stay at least 120. For
                    // example, 1000x800 gives 4 and decodes to 250x200, which the step below
                    // scales to 240x192.
                    while (bounds.outWidth / (sampleSize * 2) >= 120 &&
                        bounds.outHeight / (sampleSize * 2) >= 120) sampleSize *= 2
                    val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@decode null
                    val max = 240
                    val longSide = maxOf(bmp.width, bmp.height)
                    // Images whose long side is already 240 or less are returned without scaling.
                    if (longSide <= max) return@decode bmp
                    val scale = max / longSide.toFloat()
                    bmp = Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * scale).toInt().coerceAtLeast(1),
                        (bmp.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                    bmp
                }
            } else {
                // Without in-memory bytes, a 120-pixel thumbnail is loaded from the path. The
                // result is null when there is no path or no actions.
                val path = m.path
                if (path != null) {
                    n.actions?.loadThumbnail(
                        MediaRef(path, m.name, m.mime, m.size, m.createdAt, isFolder = false, isHidden = false), 120)
                        ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else null
            }
        }
        // Removal runs under the session lock and is skipped while saving. Listeners are notified
        // only when a file was actually removed.
        15 -> { val m = target as AttachmentsView; val n = payload as ClassifiedItem; val id = n.id; val session = (m.textResources.target as FeedItem).session; synchronized(session.lock) { if (!session.saving && session.files.removeAll { it.id == id }) session.notifyListeners() }; Unit }
        16 -> {
            val m = target as FileListPanel
            val n = payload as Set<String>
            val state = m.state
            state.enabledTypes = n
            // The filter is always stored, but the list is rebuilt only while content or a
            // category is shown.
            if (state.viewState is ContentState || state.viewState is Category) {
                state.rebuildState()
                state.cancelLoad()
            }
            Unit
        }
        else -> throw IllegalArgumentException("SetupActionTask2 kind $mode")
    }
}
