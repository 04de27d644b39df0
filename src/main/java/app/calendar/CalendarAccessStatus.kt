package app.calendar

/** One verdict about the calendar, carrying everything the screen needs to act on it. */
class CalendarAccessStatus(
    val status: CalendarStatus,
    val headline: String,
    val detail: String,
    val actions: List<ResolutionAction>,
    /** Calendar the verdict refers to, when there is one to refer to. */
    val calendar: CalendarInfo2?,
) {
    /** [calendar] under the name ActionDispatcher 28 reads. */
    val account: CalendarInfo2? get() = calendar

    /**
     * Only OK. isUsable below also accepts degraded verdicts that still return a calendar.
     */
    val isOk: Boolean get() = status == CalendarStatus.OK
    /**
     * True when the phone believes it can create and show events, even if
     * imperfectly (a non-Google calendar, a hidden calendar, or sync that is
     * off or still catching up).
     */
    val isUsable: Boolean get() =
        status == CalendarStatus.OK ||
            status == CalendarStatus.SYNC_OFF ||
            status == CalendarStatus.WAITING_TO_SYNC ||
            status == CalendarStatus.NO_GOOGLE_ACCOUNT ||
            status == CalendarStatus.HIDDEN

    /** The verdict as the meeting form's calendar line reads it: usable, and its headline. */
    fun isAvailable(): Boolean = isUsable
    val message: String get() = headline

    companion object {
        /** Odoo's own Google Calendar sync states as the meeting form compares them (RecordReference.state). */
        @JvmField val ACTIVE = app.activity3.SyncErrorKind.ACTIVE
        @JvmField val NOT_INSTALLED = app.activity3.SyncErrorKind.INACTIVE
    }
}
