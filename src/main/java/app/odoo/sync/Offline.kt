package app.odoo.sync

/** Offline result; a cached snapshot may be present. */
internal data class Offline(val snapshot: ContextSnapshot?, val keys: ScreenKeys) : Outcome()
