package app.odoo.sync

/** The models the context search reads. */
enum class ModelKind { PARTNER, TASK, EVENT }
