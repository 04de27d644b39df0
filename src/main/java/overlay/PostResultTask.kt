package overlay

import app.assist.state.FactMapper
import app.capture.model.OdooErrors
import app.dispatch.OdooHelper2
import app.odoo.model.OutcomeKind
import app.odoo.sync.ActionResult
import app.odoo.sync.CtxRecord
import app.odoo.sync.LeadActionRunner

/**
 * Applies outcome [kind] (with reason [reasonId], 0 for none) to [record] in Odoo on the toolbar's
 * executor and hands the result to [done] on the main looper. The client is the one of the
 * record's company (FactMapper 23); any failure becomes a failed result.
 */
internal class PostResultTask(
    val toolbar: ContextToolbarOverlay,
    val record: CtxRecord,
    val kind: OutcomeKind,
    val reasonId: Int,
    val done: (ActionResult) -> Unit,
) : Runnable {
    override fun run() {
        val result = runCatching {
            LeadActionRunner(OdooHelper2(FactMapper(23), null), record.companyId, record.model, record.id, kind, reasonId, "")()
        }.getOrElse { ActionResult(false, OdooErrors.describeText(it)) }
        toolbar.handler.post { done(result) }
    }
}
