package app.ui

import app.activity3.ActivityRepository
import app.capture.model.OdooClient
import odoo.ActivityItem

/**
 * A change of one activity card's activity ([item]) in Odoo, as [ActivitiesScreen.perform] runs it
 * on the screen's connection; kind 0 cancels it: the activity is deleted, leaving no note.
 */
class ActivityCall(private val item: ActivityItem, private val kind: Int) : (OdooClient) -> Any {
    override fun invoke(client: OdooClient): Any {
        when (kind) {
            else -> ActivityRepository(client).deleteActivity(item.id)
        }
        return Unit
    }
}
