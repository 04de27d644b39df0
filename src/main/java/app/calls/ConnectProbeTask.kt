package app.calls

import android.content.Context
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import app.util.DesignSettings

/**
 * The connection probe's card: shown in a container or over other apps while a probe runs, and
 * taken away by [dismiss] (or by its container removing it).
 */
class ConnectProbeTask(context: Context) : LinearLayout(context) {
    /** Removes the card, fading it out first when [animate] and motion is on. */
    fun dismiss(animate: Boolean) {
        if (animate && !DesignSettings.isReduceMotion(context)) {
            animate().alpha(0f).setDuration(200L).withEndAction { removeSelf() }.start()
        } else removeSelf()
    }

    private fun removeSelf() {
        val container = parent
        if (container is ViewGroup) container.removeView(this)
        else if (isAttachedToWindow) runCatching { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(this) }
    }
}
