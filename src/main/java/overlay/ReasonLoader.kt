/*
 * Handles a tap on an outcome chip, reading the loader's state once and branching on it. Both
 * background branches first show a muted status in label, then hand a task to
 * host.callbacks.executor. lastState is a shared ref that populateChoices also receives, so later
 * taps compare against the kind last picked.
 */
package overlay

import android.content.Context
import android.view.View
import android.widget.TextView
import app.calls.FlowLayout
import app.calls.UiTask
import app.odoo.model.OutcomeAction
import app.odoo.model.OutcomeKind
import app.odoo.sync.CtxRecord
import kotlin.jvm.internal.Ref

// A chip tap. While the action is loading, shows a loading note and fetches
// the reasons; when a different outcome was picked, repopulates the choices;
// otherwise posts the outcome and shows its result.
internal class ReasonLoader(
    private val flowLayout: FlowLayout,
    private val context: Context,
    private val label: TextView,
    private val record: CtxRecord,
    private val loader: OutcomeAction,
    private val items: List<*>,
    private val host: ContextPanelView,
    private val lastState: Ref.ObjectRef<OutcomeKind?>
) : Function0<Unit> {
    public override fun invoke() {
        val colors = host.theme
        val isLoading = loader.loading
        val kind = loader.kind
        if (isLoading) {
            label.visibility = View.VISIBLE
            label.setTextColor(colors.mutedText)
            label.text = "Loading the reasons…"
            val callback = ReasonsLoadedCallback(
                flowLayout,
                context,
                label,
                record,
                loader,
                items,
                host,
                lastState
            )
            // The UiTask is given the callback that handles the fetched reasons.
            host.callbacks.executor.execute(
                UiTask(kind, record, host.callbacks, callback, 7)
            )
        } else if (lastState.element != kind) {
            // Storing kind before repopulating makes a second tap on the same outcome fall through
            // to the posting branch rather than rebuild again.
            lastState.element = kind
            ContextPanelView.populateChoices(flowLayout, context, label, record, items, host, lastState)
        } else {
            label.visibility = View.VISIBLE
            label.setTextColor(colors.mutedText)
            label.text = "Working…"
            // Mode 2 routes the posted ActionResult to ContextPanelView.applyStatusText for label.
            val task = PostResultTask(
                host.callbacks,
                record,
                kind,
                0,
                TextStateListener(label, host, 2)
            )
            host.callbacks.executor.execute(task)
        }
    }
}
