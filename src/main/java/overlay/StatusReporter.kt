package overlay

import app.odoo.sync.ActionResult

/** Told the outcome of a change made from the context toolbar (app.overlay.ChangeCallback). */
typealias StatusReporter = (ActionResult) -> Unit

/** Reports [result] to this reporter. */
fun StatusReporter.report(result: ActionResult) = invoke(result)
