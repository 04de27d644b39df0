package app.ui

import android.view.View
import app.calls.FollowUpState
import app.capture.model.CapturePlan
import app.capture.model.SaveSteps

/** The follow-ups of a save on the capture panel [panel]: what the plan's follow-up added besides its main record. */
class FollowUpChoices(private val panel: CaptureFormPanel) {
    /** [none]: a save offers no choices besides its steps, which the result card lists each (a follow-up's among them). */
    fun queryChoices(plan: CapturePlan, steps: SaveSteps, none: ChoiceItem): ChoiceItem = none

    /** A status row for [item]: its label, and whether Odoo has it. */
    fun rowView(item: FollowUpChoice): View =
        DraftsPage.buildStatusRow(panel.themedContext, if (item.saved) item.step.label else item.step.label + " not saved", item.saved)

    /** The form's follow-up section (DispatchRunnable 17 renders it as the panel's state asks). */
    val host = Host(panel)

    class Host(val app: CaptureFormPanel) {
        fun state(): FollowUpState = FollowUpState(if (app.linkedRecord != null) "note" else "new")
    }

    /** Opens the section for a note, closes it otherwise. */
    fun render(state: FollowUpState) {
        host.app.options.activity?.expanded = state.kind == "note"
    }

    /** Announces the section's state to screen readers. */
    fun sync(state: FollowUpState) {
        if (host.app.options.activity?.expanded == true) host.app.announce("Follow-up")
    }
}
