package app.odoo.sync

/** How the context panel is shown. */
enum class PanelMode { COMPACT, HIDDEN }
