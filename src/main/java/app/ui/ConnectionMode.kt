package app.ui

/** Where the plan's tasks tab reads its tasks: Odoo or Google Tasks. */
enum class ConnectionMode { ODOO, GOOGLE }
