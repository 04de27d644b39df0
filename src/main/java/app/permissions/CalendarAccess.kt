package app.permissions

import android.content.Context
import app.activity.hasCalendarPermissions
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarResolver

/** The check made before an event is written to the phone's calendar. */
object CalendarAccess {
    /**
     * Throws IllegalStateException unless both calendar permissions are granted and [calendarId]
     * is a writable calendar on the phone.
     */
    @JvmStatic
    fun validateCalendarSelection(context: Context, calendarId: Long) {
        check(context.hasCalendarPermissions()) { "The app may not use the phone's calendar." }
        val calendars = CalendarAccessChecker.loadState(context, false, calendarId).calendars
        checkNotNull(CalendarResolver.pickCalendar(calendars, calendarId)?.takeIf { it.id == calendarId }) {
            "The chosen calendar is not on the phone or cannot be written to."
        }
    }
}
