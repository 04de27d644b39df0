package app.activity

import app.activity3.AgendaData
import app.activity3.DoneActivity

/**
 * In-memory helpers for editing [AgendaData].
 */
internal object RecordFilter {

    /**
     * Strip an activity from an AgendaData in-memory: remove from the
     * activities list, optionally prepend a done activity.
     */
    fun removeEntry(
        agenda: AgendaData,
        activityId: Int,
        newDone: DoneActivity?,
    ): AgendaData {
        // Removes every entry with this id; an unknown id leaves the list unchanged.
        val newActivities = agenda.activities.filter { it.id != activityId }
        // The new done activity goes first; null leaves the done list as it was.
        val newDoneList = if (newDone != null) listOf(newDone) + agenda.doneActivities
        else agenda.doneActivities
        return agenda.copy(
            activities = newActivities,
            doneActivities = newDoneList,
        )
    }
}
