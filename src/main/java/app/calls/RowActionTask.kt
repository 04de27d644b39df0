package app.calls

import android.widget.LinearLayout
import app.activity2.ActionKind
import app.activity2.TodayItem
import app.ui.ItemActionHandler
import app.ui.Navigator
import app.util.ActionItemViews

/**
 * A Today row's buttons: kind 19 runs the row's own action ([first] the runner, [third] the
 * action), kind 20 opens the sheet of all its actions ([first] the host, [third] the runner).
 */
class RowActionTask(
    val first: Any?,
    val item: TodayItem,
    val third: Any?,
    val row: LinearLayout,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            19 -> (first as ItemActionHandler).performAction(item, third as ActionKind, row)
            else -> ActionItemViews.showItemActions(first as Navigator, item, third as app.ui.PageRunner, row)
        }
        return Unit
    }
}
