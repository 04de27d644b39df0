package app.overlay

import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import app.calls.TaskRunnable
import kotlin.jvm.internal.Ref

/**
 * kind 0 handles a captured frame (the relational field search is CaptureJob2). What
 * source, target, secondary and tertiary hold depends on kind.
 */
class CaptureJob(
    val source: Any?,
    val target: Any?,
    val secondary: Any?,
    val tertiary: Any?,
    val kind: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            val err = p2 as String?
            val shot = p1 as Bitmap?
            val finished = source as Ref.BooleanRef
            val display = target as VirtualDisplay
            val win = secondary as Config
            val onShot = tertiary as (Any?, Any?) -> Any?
            // only the first frame is delivered
            if (!finished.element) {
                finished.element = true
                display.setSurface(null)         // stop producing more frames
                // Delivery is posted to the config's handler, not run inline on the caller's
                // thread.
                win.handler.post(TaskRunnable(onShot, shot, err, 9))
            }
            return Unit
        }
        return Unit
    }
}
