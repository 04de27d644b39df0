/*
 * Applies one change to a PlanTask, with the origin choosing which change. Origin 0 hands the
 * session an origin-1 instance of this class. Origin 1 is that transform: it rebuilds the
 * AgendaData with the matching task replaced. Any other origin flips priority2 and hands the
 * session an ActionLambda2 carrying the result. Every origin except 1 raises ActivityCounter.count
 * and returns Unit.
 */
package app.ui

import androidx.emoji2.text.p_2
import app.activity.ActivityCounter
import app.activity3.AgendaData
import app.activity3.PlanTask
import app.calls.ActionLambda2

class ActivityItemUpdater(
    val stateContext: p_2,
    val task: PlanTask,
    val origin: Int
) : Function1<Any?, Any?> {

    /**
     * Parameters come task first and the origin is fixed to 1, so this builds the transform that
     * origin 0 passes to the session.
     */
    constructor(task: PlanTask, stateContext: p_2) : this(stateContext, task, 1)

    override fun invoke(response: Any?): Any? {
        when (origin) {
            // This replaces the task in the session through an origin-1 updater, then bumps the
            // counter and shows the note in the plan's banner.
            0 -> {
                (stateContext.d_2 as OdooSession).transformSession(
                    ActivityItemUpdater(task, stateContext)
                )
                ActivityCounter.count++
                (stateContext.d_2 as OdooSession).feedback.showToast("Task marked done.")
                return Unit
            }
            1 -> {
                // Any response that is not an AgendaData makes this cast throw ClassCastException.
                val data = response as AgendaData
                val id = data.userId
                val tz = data.timeZone
                val overdue = data.overdueCount
                val doneCount = data.doneCount
                // The list keeps its size and order, and only entries whose id equals task.id are
                // replaced; with no match the tasks come back unchanged.
                val tasksWithUpdates = data.tasks.map { t ->
                    if (t.id == task.id) {
                        p_2.b(stateContext, task, null, 0, null, null, 30)
                    } else {
                        t
                    }
                }
                return AgendaData(
                    id, tz, overdue, doneCount,
                    data.userName, data.activities, data.doneActivities,
                    data.meetings, tasksWithUpdates, data.notes
                )
            }
            else -> {
                // "1" becomes "0", and any other value, such as "0", becomes "1".
                val newPriority = if (task.priority2 == "1") "0" else "1"
                val toggled = p_2.b(
                    stateContext, task, newPriority, 0, null, null, 60
                )
                (stateContext.d_2 as OdooSession).transformSession(
                    ActionLambda2(task, 23, toggled)
                )
                ActivityCounter.count++
                return Unit
            }
        }
    }
}
