/*
 * Handles a tap in a dialog, choosing what to do from kind. Kind 0 reads its arguments as a value
 * receiver, a field picker page, a field and a model, and either hands back "me" or opens the
 * picker. Any other kind reads them as an option list, a screen, a lead and a date, and launches
 * the scheduling work on the screen's host scope.
 */
package app.ui

import android.content.DialogInterface
import app.action.QuietScreen
import app.activity2.LeadRow
import app.activity3.PlanStatusEntry
import app.form.FieldSpec
import app.ui3.TaskRunner
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.jvm.internal.Ref

internal class DialogClickListener(private val first: Any?, private val page: Page, private val second: Any?, private val third: Any?, private val kind: Int) : DialogInterface.OnClickListener {

    /**
     * which is the tapped item's index. The casts below throw ClassCastException when the
     * constructor arguments don't fit the branch picked by kind.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val receiver = first as ValueReceiver
                val screen = page as FieldPickerPage
                val field = second as FieldSpec
                val model = third as String
                // The first entry passes "me"; any other opens the full picker.
                if (which == 0) {
                    receiver.accept("me")
                } else {
                    screen.openPicker(field, model, receiver)
                }
            }
            else -> {
                val options = first as List<*>
                val screen = page as QuietScreen
                val lead = second as LeadRow
                val date = third as LocalDate
                // Each option is a Pair of a day count and its label; which indexes the list
                // directly.
                val picked = ((options[which] as Pair<*, *>).first as Number).toInt()
                // The runner and both actions share this one ObjectRef, so all of them see the
                // same PlanStatusEntry once it is set.
                val ref = Ref.ObjectRef<PlanStatusEntry>()
                val task = TaskRunner(ref, 10, date)
                val feedbackAction = ActionTask(ref, screen, lead, 15)
                val markDone = MarkDoneAction(ref, lead, date, picked)
                screen.host.scope.launch(block = ScheduleActivityContinuation(screen, task, "", feedbackAction, markDone, lead, null))
            }
        }
    }
}
