package app.odoo.sync

import app.assist.state.FactMapper
import app.capture.model.OdooClient
import app.dispatch.OdooHelper2
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject

internal class SetPriorityAction(
    private val helper: OdooHelper2,
    private val recordId: Int,
    private val model: String,
    private val recordUid: Int,
    private val priority: Int,
) : () -> ActionResult {
    override fun invoke(): ActionResult {
        val client = (helper.first as FactMapper)(recordId) as OdooClient
        val task = model == "project.task"
        // Task priority is on or off: any positive value writes "1", otherwise "0".
        val value = if (task) (if (priority > 0) "1" else "0")
                    else priority.coerceIn(0, 3).toString()        // star rating, capped at 3
        // write takes the id list and the values map as its two arguments.
        client.execute(model, "write", jsonArray(jsonArray(recordUid), jsonObject("priority" to value)))
        return ActionResult(true, if (priority == 0) "Priority cleared" else "Priority set")
    }
}
