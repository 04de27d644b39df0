package status

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

/**
 * A one-line banner telling how an action went: [show] puts the message up (green for success,
 * red for failure), [hideLater] takes it down after a while, [hide] at once.
 */
class StatusBanner(context: Context) : TextView(context) {

    fun show(message: String, ok: Boolean) {
        removeCallbacks(hideTask)
        text = message
        setTextColor(if (ok) Color.rgb(0x1B, 0x7F, 0x3B) else Color.rgb(0xB3, 0x26, 0x1E))
        alpha = 1.0f
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
        alpha = 1.0f
    }

    fun hideLater() {
        removeCallbacks(hideTask)
        postDelayed(hideTask, 4000L)
    }

    private val hideTask = BannerTask(this, 1)
}
