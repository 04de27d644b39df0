package app.reminder

import app.filter.CardData
import app.tasks2.GTask
import app.tasks2.PendingOperation
import app.velmelor.QueueEntry
import schedule.Step

/**
 * The sort order of one list, chosen by [kind]: 3 Google Tasks jobs, oldest first; 4 completed
 * Google tasks, last updated first; 5 highlight cards, urgent first; 10 chat queue entries, oldest
 * first; 13 schedule steps by date. Other kinds add no order of their own (their callers break the
 * tie).
 */
class ActivityComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        3 -> compareValues((a as PendingOperation).created, (b as PendingOperation).created)
        4 -> compareValues((b as GTask).updated, (a as GTask).updated)
        5 -> compareValues((b as CardData).urgent, (a as CardData).urgent)
        10 -> compareValues((a as QueueEntry).createdAt, (b as QueueEntry).createdAt)
        13 -> compareValues((a as Step).date, (b as Step).date)
        else -> 0
    }
}
