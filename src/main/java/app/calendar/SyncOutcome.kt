package app.calendar

/**
 * What became of a phone calendar event the app had linked: [Removed], [Unchanged],
 * [LocallyChanged] (edited in the Calendar app, so kept), or a
 * [CalendarMessageException] carrying the failure's message.
 */
sealed class SyncOutcome

/** The phone event was deleted. */
object Removed : SyncOutcome()

/** Nothing was left to delete. */
object Unchanged : SyncOutcome()

/** The user changed the event in the Calendar app, so it was kept. */
object LocallyChanged : SyncOutcome()
