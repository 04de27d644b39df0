package calendar.sync

import android.graphics.Bitmap
import android.util.LruCache

/** Thumbnails by key, the least recently used dropped first once they pass [maxBytes] in all. */
class BitmapCache(maxBytes: Int) : LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
