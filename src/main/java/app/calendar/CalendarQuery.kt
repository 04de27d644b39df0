package app.calendar

/**
 * One reading of the phone's calendar: the permissions and whether the phone blocks them, how the
 * provider answered, the calendars listed, the chosen calendar's id, its events still waiting to
 * sync, and the Android user the app runs as. roomVisible is true when the calendar list could be
 * read.
 */
class CalendarQuery(
    val roomVisible: Boolean,
    val calendars: List<CalendarInfo2>,
    val selectedId: Long,
    val pendingEvents: Int,
    val readGranted: Boolean,
    val writeGranted: Boolean,
    val blockedByPhone: Boolean,
    val providerState: PermissionState,
    val userId: Int,
) {
    /** The names the calendar check screen's technical line uses. */
    val readOk: Boolean get() = readGranted
    val writeOk: Boolean get() = writeGranted
    val appOpsBlocked: Boolean get() = blockedByPhone
    val storage: PermissionState get() = providerState
    val userSpace: Int get() = userId
}
