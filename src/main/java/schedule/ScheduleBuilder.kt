/*
 * Groups the ids in stepMap into dated steps and passes them, along with the original map and
 * today's date, to showMoveOverdueDialog. A nonzero mode sorts the ids and spreads them over
 * successive weekdays. A mode of zero keeps every id in one step.
 */
package schedule

import android.widget.LinearLayout
import app.activity.ActivityMoveDialog.showMoveOverdueDialog
import app.ui.Navigator
import app.activity2.TodayData
import app.action.RefreshAction
import java.time.LocalDate

internal class ScheduleBuilder(
    val owner: Navigator,
    val container: LinearLayout,
    val stepMap: Map<Int, LocalDate>,
    val state: TodayData,
    val adapter: RefreshAction,
    val mode: Int
) : () -> Unit {

    override fun invoke() {
        val date = state.today

        if (mode != 0) {
            // Oldest due date first, then by id.
            val entries = stepMap.entries.sortedWith(
                compareBy({ it.value }, { it.key })
            )
            val flatIds = entries.map { it.key }

            // Ten ids per step, each step on the next weekday
            val steps = mutableListOf<Step>()
            var offset = date
            // An empty map gives no chunks, so the dialog receives an empty step list.
            val chunks = flatIds.chunked(10)

            for (chunk in chunks) {
                var day = offset
                // Weekend days are skipped, so a chunk that would fall on Saturday lands on
                // Monday.
                while (day.dayOfWeek == java.time.DayOfWeek.SATURDAY ||
                    day.dayOfWeek == java.time.DayOfWeek.SUNDAY
                ) {
                    day = day.plusDays(1)
                }
                steps.add(Step(day, chunk))
                // The next chunk starts the day after this one. For example, 25 ids from a Friday
                // give 10 on Friday, 10 on Monday and 5 on Tuesday.
                offset = day.plusDays(1)
            }

            showMoveOverdueDialog(owner, container, stepMap, steps, date, adapter)
        } else {
            // Single step for today
            val allIds = stepMap.keys.toList()
            // Ids keep the map's key iteration order here and are not sorted.
            val steps = listOf(Step(date, allIds))
            showMoveOverdueDialog(owner, container, stepMap, steps, date, adapter)
        }
    }
}
