/*
 * Applies a new date to one activity, either through a repository or by rebuilding agenda data,
 * with the action number chosen at construction picking the path. Actions 0 and 1 make the same
 * setDeadline call and differ only in returning true or Unit; any other action reads the argument
 * as AgendaData and returns a new copy.
 */
package app.ui

import app.activity3.Activity2
import app.activity3.ActivityRepository
import app.activity3.AgendaData
import java.time.LocalDate

internal class TaskDateUpdater(
    private val task: Activity2,
    private val date: LocalDate,
    private val action: Int,
) : Function1<Any?, Any?> {
    /**
     * The argument's type must match the action, or the cast throws ClassCastException.
     */
    override fun invoke(repository: Any?): Any? {
        return when (action) {
            0 -> {
                (repository as ActivityRepository).setDeadline(task.id, date)
                true
            }

            1 -> {
                (repository as ActivityRepository).setDeadline(task.id, date)
                Unit
            }

            else -> (repository as AgendaData).let { state ->
                AgendaData(
                    state.userId,
                    state.timeZone,
                    state.overdueCount,
                    state.doneCount,
                    state.userName,
                    state.activities.map {
                        // Only the matching activity is replaced, with an empty createdAt and
                        // writtenAt. All other lists are carried over as they were.
                        if (it.id == task.id) {
                            // The date is stored as LocalDate.toString text in ISO year-month-day
                            // form, in the slot between note and userId.
                            Activity2(it.id, it.resModel, it.resId, it.resName, it.activityTypeId, it.activityTypeName,
                                it.activityCategory, it.icon, it.summary, it.note, date.toString(), it.userId, it.createUid,
                                it.createUserName, "", "", it.calendarEventId, it.requestPartnerId, it.chainingType,
                                it.automated, it.mailTemplateIds, it.canWrite, it.stateCode, it.attachmentIds,
                                it.serverState, it.timeZone)
                        } else it
                    },
                    state.doneActivities,
                    state.meetings,
                    state.tasks,
                    state.notes,
                )
            }
        }
    }
}
