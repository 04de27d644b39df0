package app.overlay

import app.odoo.model.Reason
import app.odoo.sync.ActionResult

/** Receives the outcome of a change made from the context toolbar (a stage move). */
typealias ChangeCallback = (ActionResult) -> Unit

/** Receives the reasons Odoo offers for an outcome (lost, refused), or the failure to read them. */
typealias OutcomeCallback = (Result<List<Reason>>) -> Unit
