package app.odoo.sync

/** A lookup that loaded (or reused a fresh) snapshot. */
internal data class Ready(val snapshot: ContextSnapshot) : Outcome()
