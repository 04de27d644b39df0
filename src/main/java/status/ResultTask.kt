package status

import app.odoo.sync.ActionResult

/** Hands an action's [result] to its [callback] on the thread it is posted to (kind 1). */
class ResultTask(val callback: (ActionResult) -> Unit, val result: ActionResult, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> callback(result)
            else -> throw IllegalArgumentException("ResultTask kind $kind")
        }
    }
}
