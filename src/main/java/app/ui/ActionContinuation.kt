package app.ui

import app.form.SettingsData

/** A settings change by [kind]: 2 drops the chosen company, so Odoo's current company is used. */
class ActionContinuation(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        2 -> (p1 as SettingsData).copy(companyId = null)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
