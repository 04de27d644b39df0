package exec

import app.dispatch.OdooHelper2
import app.odoo.sync.ActionResult

/**
 * Runs an Odoo call of background work as [OdooHelper2.runAction] does: Odoo's refusal or an
 * unreachable server becomes a failed result. [helper] gives the client of a record's company.
 */
class RpcExecutor(val helper: OdooHelper2) {
    fun execute(call: () -> ActionResult): ActionResult = OdooHelper2.runAction(call)
}
