package app.odoo.sync

/** Where a caller's name came from. */
enum class ContactSource { SAVED_CONTACT, REVERSE_LOOKUP }
