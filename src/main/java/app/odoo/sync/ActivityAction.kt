package app.odoo.sync

/** What can be done with an activity. */
enum class ActivityAction { OPEN, DONE, RESCHEDULE, NOTE, CALL, WHATSAPP, SCHEDULE, MANAGE }
