package app.ui

import app.capture.model.OdooClient
import odoo.ActivityItem

/**
 * A list of activity cards as its card actions (ActivityAction) reach it: the action picked on the
 * open card ("done", "resched" or "" for none), opening a card, and redrawing one; the
 * [host] it navigates in, the Odoo connection ([session]) it reads through, and [perform], which
 * runs a change of an activity in Odoo and tells the user [message].
 */
interface ActivitiesScreen {
    var pendingAction: String

    val host: Navigator

    val session: OdooClient

    fun openItem(item: ActivityItem)

    fun rerender(item: ActivityItem)

    fun perform(message: String, call: ActivityCall)
}
