package app.records

/** Outcome of an action; ok is whether it succeeded. */
typealias ActionResult = app.odoo.sync.ActionResult
