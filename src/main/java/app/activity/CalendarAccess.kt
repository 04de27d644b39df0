/*
 * Checks that calendar read and write permissions are both granted before any calendar lookup
 * runs.
 */
package app.activity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarInfo
import app.calendar.CalendarResolver

fun Context.hasCalendarPermissions(): Boolean =
    checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

fun Context.findCalendarEvent(eventId: Long): CalendarInfo? {
    if (!hasCalendarPermissions()) return null
    // Loads state for the event id, lets the resolver pick a calendar for that same id, and wraps
    // any pick in CalendarInfo; no pick gives null.
    return CalendarResolver.pickCalendar(CalendarAccessChecker.loadState(this, false, eventId).calendars, eventId)?.let { CalendarInfo(it) }
}
