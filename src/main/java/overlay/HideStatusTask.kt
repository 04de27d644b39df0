/*
 * Resets a status line: it clears the outcome held in the shared ref, hides the status text, then
 * rebuilds the choices through ContextPanelView.populateChoices with the same arguments.
 */
package overlay

import android.content.Context
import android.view.View
import android.widget.TextView

import app.odoo.sync.CtxRecord
import app.calls.FlowLayout
import app.odoo.model.OutcomeKind

import kotlin.jvm.internal.Ref

class HideStatusTask(
    val service: FlowLayout,
    val context: Context,
    val statusView: TextView,
    val record: CtxRecord,
    val items: List<*>,
    val panel: ContextPanelView,
    val ref: Ref.ObjectRef<OutcomeKind?>
) : () -> Any {
    @Override
    override fun invoke(): Any {
        // Cleared first, so populateChoices receives a ref with no outcome selected.
        ref.element = null
        statusView.visibility = View.GONE
        ContextPanelView.populateChoices(service, context, statusView, record, items, panel, ref)
        return Unit
    }
}
