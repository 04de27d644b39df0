/*
 * Pairs a pending calendar operation with its event detail, which may be null.
 */
package app.calendar

internal class EntryStatus(val entry: PendingCalendarOp, val detail: CalendarEvent?)
