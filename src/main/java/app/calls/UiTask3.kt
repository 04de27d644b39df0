package app.calls

import android.util.Log
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import app.action.ActivityPanel
import app.action.SnapshotState
import app.capture.model.SessionManager
import app.capture.model.CapturePlan
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.dispatch.OdooHelper2
import app.odoo.model.OutcomeKind
import app.odoo.sync.ActionResult
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.StageOption
import app.overlay.ChangeCallback
import overlay.ContextToolbarOverlay
import app.overlay.OutcomeCallback
import app.tasks2.ActionRunnable
import app.util.OutcomeWriter
import com.synoria.capture.ui.actions.ActionSheetActivity

/**
 * UiTask2's kinds that no live caller posts, moved here unchanged: 5 opens the action sheet after
 * its loading overlay (nobody posts it), 9 follows up a background save (ActionDispatcher7 1,
 * which nothing builds).
 */
class UiTask3(
    val container: Any?,
    val payload: Any?,
    val context: Any?,
    val state: Any?,
    val kind: Int,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            5 -> { // Drop the loading overlay once, then open the sheet if the activity is still alive.
                val a = this.container as ActionSheetActivity
                val b = this.payload as FrameLayout
                val c = this.context as ContextThemeWrapper
                val step = this.state as OverlayAction
                // A finishing or destroyed activity gets neither the overlay removal nor openUrl.
                if (!a.isFinishing && !a.isDestroyed) {
                    val overlay = a.loadingOverlay
                    if (overlay != null) {
                        val host = overlay.host
                        // The removed flag makes the views come off only once, even if this task
                        // runs more than once.
                        if (!overlay.removed) {
                            overlay.removed = true
                            host.removeView(overlay.dimView)
                            host.removeView(overlay.progressView)
                        }
                    }
                    a.openUrl(b, c, step)
                }
            }
            9 -> { // Follow-up after a background save; only a finished save counts, failures are only logged.
                val panel = this.container as ActivityPanel
                val d = this.payload as SaveSteps
                val plan = this.context as CapturePlan
                val s = this.state as SnapshotState
                val saved = runCatching {
                    // runCatching is inline, so these returns leave run() itself. An unsaved plan,
                    // or one whose last step isn't DONE, is neither followed up nor logged.
                    if (!d.isSaved()) return
                    if (d.lastStep()?.outcome?.status != StepStatus.DONE) return
                    panel.afterBackgroundSave(plan, d, s.before, s.after)
                }
                val failure = saved.exceptionOrNull()
                if (failure != null) {
                    // Only the exception class name is logged.
                    Log.w("OQCLazy", "afterBackgroundSave failed: " + failure.javaClass.simpleName)
                }
            }
        }
    }
}
