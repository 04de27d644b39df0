package app.odoo.sync

/** Where a context load stands. */
enum class CtxPhase { LOADING, NO_KEYS, ERROR }
