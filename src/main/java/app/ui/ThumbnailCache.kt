package app.ui

import android.content.Context
import java.io.File

/** The image thumbnails kept on disk, in the app's cache folder. */
class ThumbnailCache private constructor() {

    /** Deletes every stored thumbnail. */
    fun clear(context: Context) {
        File(context.cacheDir, "thumbnails").deleteRecursively()
    }

    companion object {
        @JvmStatic
        val instance = ThumbnailCache()
    }
}
