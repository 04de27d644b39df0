package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * TaskReminderSection's phone-calendar check (kind 4, run when the row is built): with both
 * calendar permissions the status names the calendar row below, else it asks for them and shows
 * the grant link.
 */
internal class ItemClick(private val section: TaskReminderSection, private val arg: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ctx = section.context
        val granted = ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
        section.calendarStatusText?.text =
            if (granted) "The event goes on the calendar chosen below." else "Calendar permission is needed to add the event."
        section.grantPermissionLink?.visibility = if (granted) View.GONE else View.VISIBLE
        if (granted) section.phoneCalendarSection.refreshLists()
        else {
            section.calendarChecked = false
            section.calendarSwitch?.isChecked = false
        }
    }
}
