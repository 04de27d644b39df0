/*
 * A Runnable that runs one action on a CaptureFormPanel, chosen by taskIndex, so one class serves
 * several posted tasks. Indexes without their own branch show the "draft" notice.
 */
package app.ui

import android.view.View
import android.widget.Toast
import app.media.AddState

internal class ScheduledTask(private val target: CaptureFormPanel, private val taskIndex: Int) : Runnable {
    override fun run() {
        when (taskIndex) {
            0 -> { if (target.root == null) runCatching { target.views.root } }

            1 -> target.showNotice("guard", null)

            2 -> {
                // The panel closes on timeout only when it is not finished and not waiting for a
                // scroll. Unsaved changes are auto-saved first, and otherwise the session is
                // cleared. In any other state the timeout is scheduled again.
                if (!target.finished && target.appState.selection.state != AddState.WAITING_FOR_SCROLL) {
                    if (target.hasUnsavedChanges()) target.autoSave() else target.clearSession()
                    target.close()
                } else {
                    target.scheduleIdleTimeout()
                }
            }

            3 -> target.updateHint()

            4 -> {
                target.lastQuery?.let {
                    runCatching { Toast.makeText(target.context, it, Toast.LENGTH_SHORT).show() }
                }
                // lastQuery is cleared before close, so the toast shows only once.
                target.lastQuery = null
                target.close()
            }

            5 -> if (target.visible) target.views.bottomBar.visibility = View.GONE

            else -> target.showNotice("draft", null)
        }
    }
}
