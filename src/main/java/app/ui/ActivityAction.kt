package app.ui

import app.velmelor.ActivityItem

/**
 * Kind 0 opens the item and kind 1 cancels it. Kinds 2 and 3 toggle a pending action, and any
 * other kind opens the linked record.
 * Kind 1 and the record opening, which nothing builds, stand in ActivityAction2.
 */
class ActivityAction(private val owner: ActivitiesScreen, private val item: ActivityItem, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> owner.openItem(item)
            2 -> {
                val screen = owner
                // Tapping the same action again clears it to "". Otherwise it switches to this
                // action, and the item is redrawn.
                screen.pendingAction = if (screen.pendingAction == "done") "" else "done"
                screen.rerender(item)
            }
            3 -> {
                val screen = owner
                screen.pendingAction = if (screen.pendingAction == "resched") "" else "resched"
                screen.rerender(item)
            }
        }
        return Unit
    }
}
