package app.ui

import app.activity3.Activity2
import app.activity3.AgendaData

/**
 * A transform of the shown plan (OdooSession.transformSession) after an activity was deleted in
 * Odoo ([kind] 2, the delete handler's): the plan without [task]; the other lists stay as they are.
 */
internal class ModelCatalog(private val task: Activity2, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(plan: Any?): Any? {
        val data = plan as AgendaData
        return data.copy(activities = data.activities.filter { it.id != task.id })
    }
}
