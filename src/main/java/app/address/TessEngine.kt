/*
 * Lazily builds one shared Tesseract engine for Gujarati and English, copying the bundled language
 * files from app assets into private storage before the first init. A successful engine is cached
 * and returned on later calls. A failed init is recycled and not cached, so the next call tries
 * again and skips files already copied.
 */
package app.address

import app.util.AppContextHolder
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.io.FileOutputStream

object TessEngine {
    private var engine: TessBaseAPI? = null
    @JvmField val lock = Any()

    @JvmStatic fun getEngine(): TessBaseAPI? {
        engine?.let { return it }
        val api = TessBaseAPI()
        val ctx = AppContextHolder.context ?: throw IllegalStateException("AppContext not initialised")
        val dataDir = File(ctx.filesDir, "tess")
        val tessdataDir = File(dataDir, "tessdata")
        tessdataDir.mkdirs()
        // Copy bundled language data once; an empty file counts as missing.
        for (lang in listOf("eng", "guj")) {
            val dst = File(tessdataDir, "$lang.traineddata")
            if (!dst.exists() || dst.length() == 0L) {
                ctx.assets.open("tessdata/$lang.traineddata").use { input ->
                    FileOutputStream(dst).use { output -> input.copyTo(output) }
                }
            }
        }
        // The path passed is the parent of tessdata, and "guj+eng" loads both files copied above
        // together.
        val ok = api.init(dataDir.absolutePath, "guj+eng")
        if (!ok) { api.recycle(); return null }
        api.setPageSegMode(3)
        engine = api
        return api
    }
}
