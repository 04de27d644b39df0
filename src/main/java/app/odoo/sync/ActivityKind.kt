package app.odoo.sync

/** The kind of a chatter line. */
enum class ActivityKind { MESSAGE, NOTE, STAGE, CHANGE, OTHER }
