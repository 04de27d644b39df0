package app.calendar

/** The calendar cannot take events yet; the verdict says what the user should do. */
class CalendarActivation(val summary: CalendarAccessStatus) : CalendarEntryState()

/** The verdict under the name CaptureActions (rules/BatchState.kt) reads. */
val CalendarActivation.info: CalendarAccessStatus get() = summary
