package app.odoo.sync

/** Outcome of an action; [message] describes it. */
data class ActionResult(val ok: Boolean, val message: String)
