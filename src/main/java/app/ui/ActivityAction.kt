/*
 * Routes a tap on an activity item back into the owning ActivitiesScreen. The kind fixed at
 * construction selects the action: open the item, cancel it through an ActivityCall, toggle the
 * done or reschedule prompt, or open the linked record.
 */
package app.ui

import odoo.ActivityItem

class ActivityAction(private val owner: ActivitiesScreen, private val item: ActivityItem, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> owner.openItem(item)
            1 -> {
                val call = ActivityCall(item, 0)
                owner.perform("Activity cancelled.", call)
            }
            2 -> {
                val screen = owner
                // Choosing the same action twice resets pendingAction to an empty string, so the
                // prompt toggles. rerender then redraws the item with the new state.
                screen.pendingAction = if (screen.pendingAction == "done") "" else "done"
                screen.rerender(item)
            }
            3 -> {
                val screen = owner
                screen.pendingAction = if (screen.pendingAction == "resched") "" else "resched"
                screen.rerender(item)
            }
            else -> {
                val screen = owner
                val host = screen.host
                host.navigateTo(RecordPage(item.model, item.resId, item.title(), screen.session, false, null, 48))
            }
        }
        return Unit
    }
}
