package app.ui

/** What a card's mark done hears back from Odoo (ActionRunner kind 21): it went through, or it failed for [Failed.reason]. */
sealed class OdooCallback {
    object Fired : OdooCallback()

    class Failed(val reason: String) : OdooCallback()
}
