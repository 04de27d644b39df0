package app.calls

import android.content.Context
import android.view.View
import android.view.WindowManager
import app.dispatch.OdooHelper2
import app.support.CallBridge

/**
 * The caller card shown over other apps during a call; TaskRunnable task 0 adds it once and
 * rebinds it for each change. A call the user closed the card for ([dismissedId]) stays hidden.
 */
class CallPopup(val context: Context, val backend: OdooHelper2, val binding: CallBridge) {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /** The card in the window manager; null while none is shown. */
    var card: View? = null
    var shownId = 0L
    var dismissedId = 0L

    /** The card body's height limit: half the screen height, at least 160 dp (DispatchReference case 0). */
    fun maxBody(): Int = DispatchReference(0, this, CallPopup::class.java, "maxBody", "maxBody()I", 0, 0)() as Int

    /** Takes the card off the screen, if it is shown. */
    fun dismiss() {
        val shown = card ?: return
        card = null
        // The view may already be gone from the window manager.
        runCatching { windowManager.removeView(shown) }
    }
}
