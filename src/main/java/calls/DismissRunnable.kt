package calls

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.util.DesignSettings

/**
 * Posted to take a snackbar [banner] off [root]: it fades out over 200ms (at once with reduced
 * motion) and is then removed. [kind] is the call site's tag (22 for SnackbarHelper).
 */
class DismissRunnable(
    private val ctx: Context,
    private val root: ViewGroup,
    private val banner: View,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (banner.parent == null) return
        if (DesignSettings.isReduceMotion(ctx)) {
            root.removeView(banner)
            return
        }
        banner.animate().alpha(0f).setDuration(200L).withEndAction { root.removeView(banner) }.start()
    }
}
