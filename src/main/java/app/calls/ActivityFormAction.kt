package app.calls

import app.activity3.ButtonAction
import app.activity3.PlanLabel
import app.ui.ConnectionState as ActivityAction
import app.ui.ActivityForm
import app.ui.NewMeetingScreen

/**
 * Kind 21 of [ActionDispatcher] (ActivityForm's form buttons: save, done, done and next, open
 * calendar, discard), moved here unchanged so ActionDispatcher does not wait for the form.
 */
class ActivityFormAction(
    val target: Any?,
    val kind: Int,
    val argument: Any,
) : () -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            21 -> { val form = target as ActivityForm
                val field = argument as PlanLabel
                when (field.action) {
                    ButtonAction.SAVE -> form.select(ActivityAction.NONE)
                    ButtonAction.DONE -> form.select(ActivityAction.DONE)
                    ButtonAction.DONE_NEXT -> form.select(ActivityAction.NEXT)
                    ButtonAction.OPEN_CALENDAR -> form.editor?.let { controller ->
                        form.model?.let { activity ->
                            val host = form.host
                            val key = Triple(activity, form.recordId, form.recordName)
                            // An empty draft summary falls back to the record name.
                            val summary = (controller.store()?.snapshot()?.values?.read("summary") as? String).orEmpty().ifEmpty { form.recordName }
                            val note = controller.store()?.snapshot()?.values?.read("note") as? String ?: ""
                            host.navigateTo(NewMeetingScreen(key, summary, note, form.planContext))
                        }
                    }
                    ButtonAction.DISCARD -> form.host.back()
                    ButtonAction.UNKNOWN, null -> {}
                }
                return Unit }
        }
        return Unit
    }
}
