package capture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.overlay.CaptureJob
import app.overlay.Config
import app.overlay.ImageListener
import kotlin.jvm.internal.Ref

/**
 * One screen-sharing grant. Each [grab] mirrors the screen onto a virtual display backed by an
 * [ImageReader] and hands back the first frame; the grant lasts until [stop] or until Android
 * ends it.
 */
class ProjectionSession(private val ctx: Context, private val projection: MediaProjection) {
    @Volatile var stopped = false
        private set

    private val thread = HandlerThread("oqc-projection").apply { start() }
    private val handler = Handler(thread.looper)

    init {
        // Android requires the callback before the first virtual display.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stop()
            }
        }, handler)
    }

    /**
     * Takes one frame; [done] gets the bitmap (or null) and an error text (empty on success), on
     * the thread that called.
     */
    fun grab(done: (Bitmap?, String) -> Unit) {
        val caller = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        if (stopped) {
            caller.post { done(null, "Screen capture is off.") }
            return
        }
        val metrics = ctx.resources.displayMetrics
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        val display = runCatching {
            projection.createVirtualDisplay(
                "oqc-capture", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
            )
        }.getOrNull()
        if (display == null) {
            reader.close()
            caller.post { done(null, "Screen capture could not start.") }
            return
        }
        val finished = Ref.BooleanRef()
        val onShot: (Bitmap?, String?) -> Any? = { shot, error ->
            display.release()
            reader.close()
            done(shot, error ?: "")
        }
        val job = CaptureJob(finished, display, Config(caller), onShot, 0)
        reader.setOnImageAvailableListener(ImageListener(job), handler)
        // No frame within the wait ends the grab with an error.
        handler.postDelayed({ job(null, "Screenshot timed out.") }, TIMEOUT_MS)
    }

    fun stop() {
        if (stopped) return
        stopped = true
        runCatching { projection.stop() }
        // Let any pending grab timeout run (and release its display and reader) before quitting.
        handler.postDelayed({ thread.quitSafely() }, TIMEOUT_MS)
    }

    companion object {
        const val TIMEOUT_MS = 3_000L
    }
}
