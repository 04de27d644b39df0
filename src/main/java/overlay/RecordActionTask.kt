package overlay

import app.capture.model.SessionManager
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.odoo.sync.ScanTrigger
import app.ui.EditRecordScreen
import app.ui.RecordPage
import app.util.UrlRouter

/**
 * Runs one of the actions offered for [record] on [owner]; [kind] picks the
 * action.
 *
 * @param owner the panel that owns the record view
 * @param record the record whose action was invoked
 * @param kind the action kind
 */
internal class RecordActionTask(
    val owner: ContextPanelView,
    val record: CtxRecord,
    val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // The record page shows the record with its actions.
            0, 1 -> owner.callbacks.host.showScreen(RecordPage(record.id, record.companyId, record.model))

            2 -> {
                val callbacks = owner.callbacks
                // A false return from openInOdoo means nothing opened, so the user gets an error
                // instead.
                val opened = runCatching {
                    UrlRouter.openUrl(ContextManager.appCtx, SessionManager.client().recordUrl(record.id, record.companyId, record.model))
                }.getOrDefault(false)
                if (!opened) {
                    callbacks.host.showMessage("Could not open this in Odoo.")
                }
            }

            3 -> {
                // Remember the record to look up, then ask the running service for a new scan.
                val service = AssistOverlay.overlayService
                // With no running service nothing happens, and lookupRequest is left as it was.
                if (service != null) {
                    // Set before the scan so the scan can find the record.
                    AssistOverlay.lookupRequest = record
                    AssistOverlay.requestScan(ScanTrigger.REFRESH)
                }
            }

            4 -> {
                val overlay = owner.callbacks.host
                // Any exception while building or showing the form becomes a message instead of a
                // crash.
                val result = runCatching {
                    overlay.showScreen(EditRecordScreen(record.id, record.companyId, record.model, record.title))
                }
                if (result.exceptionOrNull() != null) {
                    overlay.showMessage("Could not open the edit form.")
                }
            }

            // Kind 5 submits with false. Every kind not listed above submits with true.
            5 -> {
                owner.callbacks.submitRecord(record, false)
            }

            else -> {
                owner.callbacks.submitRecord(record, true)
            }
        }
    }
}
