package app.ui

import app.odoo.sync.ActionResult

/** Told how marking an agenda item done went. */
fun interface DoneCallback {
    fun onResult(result: ActionResult)
}
