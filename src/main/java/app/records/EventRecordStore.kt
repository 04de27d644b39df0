package app.records

import app.calendar.PendingCalendarOp
import app.tasks2.JobStore

/**
 * The calendar events this app created: JobStore's calendar log (JobStore(dir, 2)), the store the
 * calendar role's callers pass and OdooSession lists. Callers lock on the store to read a
 * consistent list, the same monitor as its methods.
 */
typealias EventRecordStore = JobStore

/** Every logged event. */
fun JobStore.all(): List<PendingCalendarOp> = readCalendarEntries()

/** The latest entry for the calendar's [eventId]. */
fun JobStore.find(eventId: Long): PendingCalendarOp? = findCalendarEntry(eventId)

/** Saves [record], replacing the entry with the same operation id. */
fun JobStore.save(record: PendingCalendarOp) = saveCalendarEntry(record)
