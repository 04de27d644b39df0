package app.ui

import app.velmelor.ActivityItem

/**
 * A list of activity cards as its card actions (ActivityAction) reach it: the action picked on the
 * open card ("done", "resched" or "" for none), opening a card, and redrawing one.
 */
interface ActivitiesScreen {
    var pendingAction: String

    fun openItem(item: ActivityItem)

    fun rerender(item: ActivityItem)
}
