package app.calls

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import com.synoria.capture.service.OverlayService

/**
 * Sent to the overlay service: shows [job]'s card over other apps, tagged with the action it was
 * opened for ([tag]: "" or "resched"). [kind] is the decompiled command's kind; only 0 is sent.
 */
class ProbeCommand(val job: ConnectProbeTask, val kind: Int, val tag: String) : (OverlayService) -> Any? {
    override fun invoke(service: OverlayService): Any? {
        job.tag = tag
        if (job.parent == null) {
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            runCatching { service.windowManager.addView(job, lp) }
        }
        return Unit
    }
}
