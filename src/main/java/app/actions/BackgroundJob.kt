package app.actions

import android.os.Handler
import android.os.Looper
import app.agenda.AgendaController
import app.odoo.sync.ActionResult
import app.ui.DoneCallback

/**
 * An agenda card's Odoo work ([kind] 20): runs [task] on the controller's executor and hands its
 * result to [callback] on the main thread; a failure becomes a failed result with its reason.
 */
class BackgroundJob(
    private val task: () -> ActionResult,
    private val controller: AgendaController,
    private val callback: DoneCallback,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val result = runCatching { task() }.getOrElse { ActionResult(false, it.message ?: "Odoo could not be reached.") }
        Handler(Looper.getMainLooper()).post { callback.onResult(result) }
    }
}
