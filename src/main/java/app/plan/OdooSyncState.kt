package app.plan

/**
 * Whether Odoo's own Google Calendar sync is running for the user (the Plan screen's Google tab):
 * ACTIVE, or UNKNOWN when it could not be read.
 */
enum class OdooSyncState { ACTIVE, UNKNOWN }
