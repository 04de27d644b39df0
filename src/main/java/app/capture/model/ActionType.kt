package app.capture.model

/** What a capture type does in Odoo. */
enum class ActionType { CREATE, NOTE, CALENDAR, ATTACH }
