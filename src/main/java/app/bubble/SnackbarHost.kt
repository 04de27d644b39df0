package app.bubble

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.synoria.capture.service.OverlayService

/** Holds the one short notice window of the side rail (e.g. "The side rail is hidden", Undo). */
class SnackbarHost(val service: OverlayService) {
    val windowManager = service.getSystemService(WindowManager::class.java) as WindowManager
    val handler = Handler(Looper.getMainLooper())
    /** The notice on screen, if any. */
    var view: View? = null
    val dismissRunnable = Runnable { dismiss() }

    /** Removes the notice on screen, if any. */
    fun dismiss() {
        handler.removeCallbacks(dismissRunnable)
        val v = view ?: return
        view = null
        runCatching { windowManager.removeView(v) }
    }
}
