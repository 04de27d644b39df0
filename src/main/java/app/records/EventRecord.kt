package app.records

import app.calendar.PendingCalendarOp

/**
 * A calendar event this app created, as the calendar log keeps it: the operation id that made it,
 * the calendar's event and calendar ids, title, start, end, all-day flag, when it was made, and
 * whether it has since been deleted (its one changing flag).
 */
typealias EventRecord = PendingCalendarOp

val PendingCalendarOp.start: Long get() = startTime

val PendingCalendarOp.end: Long get() = endTime

var PendingCalendarOp.deleted: Boolean
    get() = physicalSubmitted
    set(value) { physicalSubmitted = value }
