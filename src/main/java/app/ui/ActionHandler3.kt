/*
 * Deletes the target's activity when invoked. Kinds 0 and 1 cast the argument to
 * ActivityRepository and differ only in returning true or Unit, and any other kind removes the id
 * from AgendaData through RecordFilter.
 */
package app.ui

import app.activity3.ActivityRepository
import app.activity3.Activity2
import app.activity3.AgendaData
import app.activity.RecordFilter

class ActionHandler3(val target: Activity2, private val kind: Int) : (Any) -> Any {
    override fun invoke(p1: Any): Any = when (kind) {
        0 -> {
            (p1 as ActivityRepository).deleteActivity(target.id)
            true
        }
        1 -> {
            (p1 as ActivityRepository).deleteActivity(target.id)
            Unit
        }
        else -> RecordFilter.removeEntry(p1 as AgendaData, target.id, null)
    }
}
