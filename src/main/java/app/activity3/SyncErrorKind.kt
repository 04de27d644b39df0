package app.activity3

/** Whether Odoo itself sends the user's meetings to Google Calendar. */
enum class SyncErrorKind { ACTIVE, INACTIVE, UNKNOWN }
