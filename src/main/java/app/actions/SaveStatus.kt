package app.actions

/** How a submitted save ended: saved, found already in Odoo, kept on the phone for later, waiting for a login, or failed. */
enum class SaveStatus { DONE, ALREADY_DONE, QUEUED, NEEDS_LOGIN, FAILED }
