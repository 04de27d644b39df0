package actions

import app.odoo.sync.ActionResult
import app.odoo.sync.SetPriorityAction
import exec.RpcExecutor

/** Writes [priority] on record [recordId] of [model] with the client of company [companyId] ([SetPriorityAction]). */
internal class PriorityCall(
    private val executor: RpcExecutor,
    private val priority: Int,
    private val model: String,
    private val recordId: Int,
    private val companyId: Int,
) : () -> ActionResult {
    override fun invoke(): ActionResult = SetPriorityAction(executor.helper, companyId, model, recordId, priority)()
}
