package calendar

/** A meeting's phone calendar copy: the link between the Odoo meeting and the phone event. */
internal typealias CalendarEvent = app.calendar.PhoneEventRecord
