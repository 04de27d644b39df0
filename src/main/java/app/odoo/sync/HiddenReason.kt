package app.odoo.sync

/** What hides the context panel for now (a popup over it). */
enum class HiddenReason { POPUP }
