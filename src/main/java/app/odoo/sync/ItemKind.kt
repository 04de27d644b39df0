package app.odoo.sync

/** The sections of the context panel. */
enum class ItemKind { TODAY, EXISTING, NEW, INSIGHTS }
