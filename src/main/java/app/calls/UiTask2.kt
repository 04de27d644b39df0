package app.calls

import android.util.Log
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import app.action.ActivityPanel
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
 * The kinds of [UiTask] that wait on other parts' names, moved here unchanged so UiTask compiles
 * without them: 6 changes a record's stage from the context toolbar, 7 writes a call outcome.
 * 5 (the action sheet after its loading overlay; nobody posts it) and 9 (a background save's
 * follow-up; only ActionDispatcher7 1, which nothing builds, posts it) stand in UiTask3.
 */
class UiTask2(
    val container: Any?,
    val payload: Any?,
    val context: Any?,
    val state: Any?,
    val kind: Int,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            6 -> {
                val c = this.container as ContextToolbarOverlay
                val p = this.payload as CtxRecord
                val g = this.context as StageOption
                val t = this.state as ChangeCallback
                // Any failure in the session check or the stage change becomes a failed
                // ActionResult. The callback is therefore always posted on the overlay's handler.
                val attempt = runCatching {
                    ContextManager.ensureSession()
                    OdooHelper2.changeStage(p.model, p.id, p.companyId, g)
                }
                val i = attempt.getOrElse { ActionResult(false, "Something went wrong. Nothing was changed.") }
                c.handler.post(ActionRunnable(t, 6, i))
            }
            7 -> {
                val outcomeKind = this.container as OutcomeKind
                val p = this.payload as CtxRecord
                val overlay = this.context as ContextToolbarOverlay
                val callback = this.state as OutcomeCallback
                ContextManager.ensureSession()
                val id = p.id
                val written = runCatching {
                    OutcomeWriter.write(SessionManager.client(), outcomeKind)
                }
                overlay.handler.post(ActionRunnable(callback, 3, written))
            }
        }
    }
}
