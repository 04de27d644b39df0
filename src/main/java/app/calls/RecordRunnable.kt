package app.calls

import android.content.Context
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import app.capture.model.AccessResult
import com.synoria.capture.ui.actions.ActionSheetActivity

/**
 * The access read's result, brought to the main thread (TaskRunnable 14 and 15). Kind 4 opens the
 * overlay's action sheet for the text (as UiTask 4 does it); kind 5 replaces the action sheet
 * activity's loading sheet with one built from the result, unless the activity is closing.
 */
class RecordRunnable(
    val target: Any?,
    val second: Any?,
    val third: Any?,
    val result: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            4 -> UiTask(target, second as Context, third, result, 4).run()
            5 -> {
                val activity = target as ActionSheetActivity
                if (activity.isFinishing || activity.isDestroyed) return
                val host = second as FrameLayout
                host.removeAllViews()
                activity.showSheet(host, third as ContextThemeWrapper, result as AccessResult?)
            }
            else -> throw IllegalArgumentException("RecordRunnable kind $kind")
        }
    }
}
