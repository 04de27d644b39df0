package app.odoo.sync

/** What started a context scan: the "+" button, the rail, a refresh, or a popup. */
enum class ScanTrigger { PLUS, RAIL, REFRESH, POPUP }
