package app.odoo.sync

/** Where the caller lookup stands. */
enum class CallType { IDLE, LOADING, READY, NO_KEYS, NOT_CONNECTED, OFFLINE, ERROR }
