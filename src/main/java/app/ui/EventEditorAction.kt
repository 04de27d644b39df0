/*
 * Builds the no-argument callback that either starts a background event task or shows an inline
 * edit form for one calendar event. Mode 0 wraps the event in an ActionLambda2 and launches
 * EditEventCoroutine on the host's coroutine scope. Any other mode fills four text fields from the
 * event's display parts and puts them in a titled card with Save and Cancel actions. That form
 * then replaces whatever the host's result container showed before.
 */
package app.ui

import android.widget.LinearLayout
import app.calendar.CalendarEvent
import app.calls.ActionLambda2
import app.calls.OdooTask
import app.activity.eventDisplayParts
import app.ui3.SectionCard
import app.ui3.ThemedViews
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Mode 0 runs the event action in the background; any other mode switches the event form to its edit state. */
internal class EventEditorAction(private val host: CalendarOptionsView, private val event: CalendarEvent, private val mode: Int) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            0 -> {
                val action = ActionLambda2(host, 12, event)
                // The coroutine runs on the host's scope, so its lifetime follows that scope
                // rather than this callback.
                host.scope.launch(block = EditEventCoroutine(host, action, false, null, 0))
            }
            else -> {
                val zone = ZoneId.systemDefault()
                // Parts are computed in the device's default zone, so the date and time fields
                // show local values. Each part below is cast with `as String`, which throws if
                // that part is null or not a String.
                val parts = eventDisplayParts(event, zone)
                val context = host.context
                val view = ThemedViews.createEditTextWithDefaults(context, "Not set")
                view.setText(parts.context as String)
                val view1 = ThemedViews.createEditTextWithDefaults(context, "YYYY-MM-DD")
                view1.setText(parts.cache as String)
                val view2 = ThemedViews.createEditTextWithDefaults(context, "HH:mm (empty = all day)")
                view2.setText(parts.lock as String)
                val view3 = ThemedViews.createEditTextWithDefaults(context, "HH:mm")
                view3.setText(parts.store as String)
                val layout = LinearLayout(context)
                // 1 is LinearLayout.VERTICAL, so the card and the action buttons stack top to
                // bottom.
                layout.setOrientation(1)
                ViewFactory.setMargins(layout, host.context, 8)
                val card = SectionCard(context, "Change the event")
                card.addRow(ThemedViews.createLabeledField(context, "Title", view))
                card.addRow(ThemedViews.createLabeledField(context, "Date", view1))
                card.addRow(ThemedViews.createLabeledField(context, "Start", view2))
                card.addRow(ThemedViews.createLabeledField(context, "End", view3))
                layout.addView(card)
                // OdooTask receives the EditText views themselves rather than their text, so what
                // the user has typed is still reachable when Save runs.
                host.addAction(layout, "Save changes", OdooTask(view, view1, view2, view3, event, host, 4))
                host.addAction(layout, "Cancel", CancelListener(host, 0))
                val container = host.resultContainer
                // Clearing first makes the form replace the previous result instead of stacking
                // below it.
                container.removeAllViews()
                container.addView(layout)
            }
        }
        // Unit is returned to satisfy the `() -> Any` signature.
        return Unit
    }
}
