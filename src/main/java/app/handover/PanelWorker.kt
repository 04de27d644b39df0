package app.handover

import android.content.Context
import android.widget.LinearLayout
import app.calls.TaskRunnable
import app.calls.UiTask
import app.capture.model.SessionManager
import app.directions.Directions
import app.odoo.sync.CtxRecord

/**
 * Network work of the record panel's actions, run off the main thread. Mode 0 makes the record's
 * web link and shares it (UiTask kind 2); mode 1 looks up the record's address and opens it in a
 * maps app (TaskRunnable task 5). Both hand their outcome to the main thread.
 */
class PanelWorker(
    private val mode: Int,
    private val context: Context,
    private val panel: LinearLayout,
    private val record: CtxRecord
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val link = runCatching {
                    SessionManager.client().recordUrl(record.id, record.companyId, record.model)
                }.getOrNull()
                HandoverViews.mainHandler.post(UiTask(link, context, panel, record))
            }

            else -> {
                val found = runCatching { Directions.directionsFor(SessionManager.client(), record.model, record.id) }
                HandoverViews.mainHandler.post(TaskRunnable(context, found, panel, 5))
            }
        }
    }
}
