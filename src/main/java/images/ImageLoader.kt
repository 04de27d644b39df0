package images

import android.graphics.Bitmap
import android.widget.ImageView
import calendar.sync.BitmapCache

/**
 * Thumbnails shown by key: a kept one is shown at once; otherwise [load]'s producer is asked for
 * it, and what it hands back is kept and shown if the view still waits for that key.
 */
class ImageLoader(private val cache: BitmapCache) {
    fun load(key: String, into: ImageView, produce: ((Bitmap?) -> Unit) -> Unit) {
        into.tag = key
        cache.get(key)?.let { into.setImageBitmap(it); return }
        produce { bitmap ->
            if (bitmap == null) return@produce
            cache.put(key, bitmap)
            into.post { if (into.tag == key) into.setImageBitmap(bitmap) }
        }
    }
}
