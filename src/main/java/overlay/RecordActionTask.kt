package overlay

import app.odoo.sync.ContextManager
import app.odoo.sync.CtxRecord
import app.ui.EditRecordScreen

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
            0 -> {
                val overlay = owner.callbacks.overlay
                overlay.showRecordDetails(record.recordId, record.mode, record.model, record.title)
            }

            1 -> {
                val overlay = owner.callbacks.overlay
                overlay.showRecordActions(record.recordId, record.mode, record.model, record.title)
            }

            2 -> {
                val callbacks = owner.callbacks
                // A false return from openInOdoo means nothing opened, so the user gets an error
                // instead.
                if (!ContextManager.client().openInOdoo(record.recordId, record.mode, record.model)) {
                    callbacks.overlay.showError("Could not open this in Odoo.")
                }
            }

            3 -> {
                // Remember the record to look up, then ask the running service for a new scan.
                val service = AssistOverlay.overlayService
                // With no running service nothing happens, and lookupRequest is left as it was.
                if (service != null) {
                    // Set before scanNow so the scan can find the record.
                    AssistOverlay.lookupRequest = record
                    service.scanNow()
                }
            }

            4 -> {
                val overlay = owner.callbacks.overlay
                // Any exception while building or showing the form becomes a message instead of a
                // crash.
                val result = runCatching {
                    overlay.showScreen(EditRecordScreen(record.recordId, record.mode, record.model, record.title))
                }
                if (result.exceptionOrNull() != null) {
                    overlay.showError("Could not open the edit form.")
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
