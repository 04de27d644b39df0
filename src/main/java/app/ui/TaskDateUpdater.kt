package app.ui

import app.activity3.Activity2
import app.activity3.ActivityRepository
import app.activity3.AgendaData
import java.time.LocalDate

private class TaskDateUpdater(
    private val task: Activity2,
    private val date: LocalDate,
    private val action: Int,
) : Function1<Any?, Any?> {
    override fun invoke(repository: Any?): Any? {
        // Actions 0 and 1 both save the deadline through the repository and differ only in what
        // they return. Other actions build a new AgendaData instead.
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
                        // Only the matching activity is replaced, with an empty dateCreate and
                        // dateDone. All other lists are carried over as they were.
                        if (it.id == task.id) {
                            it.copy(
                                dateDeadline = date.toString(),
                                dateCreate = "",
                                dateDone = "",
                            )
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
