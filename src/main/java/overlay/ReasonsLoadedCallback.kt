/*
 * Applies the outcome of loading a record's reasons to a status line and a button container. On
 * success it replaces the buttons with one button per reason plus a Back button. Each reason
 * button posts the outcome with that reason through the owner's executor and reports into the same
 * status line. On failure only the status line changes, showing a short error that is also
 * announced for accessibility.
 */
package overlay

import android.content.Context
import android.view.View
import android.widget.TextView
import app.odoo.model.OutcomeKind
import app.calls.FlowLayout
import app.odoo.model.OutcomeAction
import app.odoo.model.Reason
import app.odoo.sync.CtxRecord
import kotlin.jvm.internal.Ref

internal class ReasonsLoadedCallback(
    val retryContainer: FlowLayout,
    val ctx: Context,
    val status: TextView,
    val record: CtxRecord,
    val action: OutcomeAction,
    val panelParams: List<*>,
    val owner: ContextPanelView,
    val prevView: Ref.ObjectRef<OutcomeKind?>,
) : (Result<List<Reason>>) -> Unit {
    /**
     * Runs exactly one of the two branches per result, chosen by whether the Result holds an
     * exception.
     */
    override fun invoke(loaded: Result<List<Reason>>) {
        val e = loaded.exceptionOrNull()
        if (e == null) {
            val reasons = loaded.getOrThrow()
            // An empty list still gets a Back button, with text pointing the user to Odoo instead.
            status.text = if (reasons.isEmpty()) {
                "Odoo has no reason to choose from. Open the record in Odoo."
            } else {
                "Choose the reason (one tap does it):"
            }
            // Clears the old buttons first so reloading never duplicates choices.
            retryContainer.removeAllViews()
            for (reason in reasons) {
                retryContainer.addView(
                    ViewFactory.createButtonWithDefaults(
                        context = ctx,
                        label = reason.name,
                        // A reason's tap posts the outcome with that reason; the result shows on
                        // the status line.
                        action = {
                            status.visibility = View.VISIBLE
                            status.text = "Working…"
                            owner.callbacks.executor.execute(
                                PostResultTask(owner.callbacks, record, action.kind, reason.id, TextStateListener(status, owner, 2))
                            )
                        }
                    )
                )
            }
            // Added after the reasons, so Back is always the last button.
            retryContainer.addView(
                ViewFactory.createButtonWithDefaults(
                    context = ctx,
                    label = "Back",
                    action = HideStatusTask(
                        retryContainer, ctx, status, record,
                        panelParams, owner, prevView
                    )
                )
            )
        } else {
            // A null message becomes empty, and the text is cut to 100 characters to keep the
            // status line short.
            val message = e.message ?: ""
            val msg = "Could not read the reasons: ${message.take(100)}"
            status.visibility = View.VISIBLE
            status.setTextColor(owner.theme.error)
            status.text = msg
            status.announceForAccessibility(msg)
        }
    }

    /** Takes the loaded reasons as a boxed [Result] (a handler's posted runnable passes it as Any). */
    @Suppress("UNCHECKED_CAST")
    fun deliver(result: Any?) = invoke(result as Result<List<Reason>>)
}
