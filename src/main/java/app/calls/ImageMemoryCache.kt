package app.calls

import android.graphics.Bitmap
import java.util.Collections

/** Decoded images kept in memory by key. */
object ImageMemoryCache {
    val entries: MutableMap<String, Bitmap> = Collections.synchronizedMap(LinkedHashMap())
}
