package app.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

/** Shows one toast row at a time in [container]; [dismissTask] is the pending hide. */
class Toaster(val context: Context, private val container: FrameLayout) {
    val handler = Handler(Looper.getMainLooper())
    var dismissTask: Runnable? = null
    private var shown: View? = null

    fun show(row: View) {
        shown = row
        container.addView(row)
    }

    /** Hides the row shown, if any, and cancels its pending hide; [animate] fades it out. */
    fun hide(animate: Boolean) {
        dismissTask?.let { handler.removeCallbacks(it) }
        dismissTask = null
        val row = shown ?: return
        shown = null
        if (animate) {
            row.animate().alpha(0f).withEndAction { container.removeView(row) }.start()
        } else {
            container.removeView(row)
        }
    }
}

/** The toaster's timed work: [kind] 5 hides the toast shown. */
class ToastDismiss(private val kind: Int, private val toaster: Toaster) : Runnable {
    override fun run() {
        when (kind) {
            5 -> toaster.hide(true)
            else -> throw IllegalArgumentException("kind $kind")
        }
    }
}
