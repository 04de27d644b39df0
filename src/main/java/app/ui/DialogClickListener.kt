package app.ui

import android.content.DialogInterface
import app.action.QuietScreen
import app.activity2.LeadRow
import app.activity3.PlanStatusEntry
import app.ui3.TaskRunner
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/**
 * The quiet list's follow-up pick for a lead (kind 0, the field picker, is in DialogClickListener3,
 * which nothing builds).
 */
internal class DialogClickListener(private val first: Any?, private val page: Page, private val second: Any?, private val third: Any?, private val kind: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            else -> {
                val options = first as List<*>
                val screen = page as QuietScreen
                val lead = second as LeadRow
                val date = third as LocalDate
                // Each option is a Pair whose second part is a number; which indexes the list
                // directly.
                val picked = ((options[which] as Pair<*, *>).second as Number).toInt()
                val ref = Ref.ObjectRef<PlanStatusEntry>()
                val task = TaskRunner(ref, 10, date)
                val feedbackAction = ActionTask(ref, screen, lead, 15)
                val markDone = MarkDoneAction(ref, lead, date, picked)
                // The tasks share ref and are passed together to one continuation on the screen's
                // scope.
                screen.host.scope.launch(block = FollowUpContinuation(screen, task, "", feedbackAction, markDone, lead, null))
            }
        }
    }
}
