/*
 * Keeps an optional overlay view alongside the WindowManager it was added through. dismiss removes
 * that view and ignores any failure. It then clears the field, so a second call does nothing.
 */
package app.calls

import android.content.Context
import android.view.WindowManager
import android.widget.LinearLayout
import app.dispatch.DispatchLookup

class OverlayWindow(
    val context: Context,
    listener: OverlayListener,
    val lookup: DispatchLookup,
) {
    var view: LinearLayout? = null
    var lastShowTime = 0L
    var lastMoveTime = 0L
    val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun dismiss() {
        val current = view ?: return
        runCatching { windowManager.removeView(current) }
        view = null
    }
}
