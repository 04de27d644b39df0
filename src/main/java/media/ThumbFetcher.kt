package media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Small previews of picked files, made off the main thread by the content provider. */
class ThumbFetcher(
    private val resolver: ContentResolver,
    private val executor: Executor = Executors.newSingleThreadExecutor(),
) {
    /** Hands [onLoad] a preview about [sizePx] square, or null when none can be made. */
    fun fetch(uri: Uri, sizePx: Int, onLoad: (Bitmap?) -> Unit) {
        executor.execute {
            onLoad(runCatching { resolver.loadThumbnail(uri, Size(sizePx, sizePx), null) }.getOrNull())
        }
    }
}
