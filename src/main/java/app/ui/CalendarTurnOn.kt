package app.ui

import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import app.calendar.CalendarInfo2
import kotlinx.coroutines.CoroutineScope

/**
 * The calendar check's "turn it on": marks [account]'s calendar visible and synced in the phone's
 * calendar provider. Returns how many calendars changed (0 when the provider refused).
 * [completion] and [kind] are the compiled lambda's slots (unused).
 */
internal class CalendarTurnOn(
    private val screen: CalendarCheckScreen,
    private val account: CalendarInfo2,
    completion: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        val values = ContentValues()
        values.put(CalendarContract.Calendars.VISIBLE, 1)
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        return runCatching {
            screen.context().contentResolver.update(
                ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, account.id), values, null, null)
        }.getOrDefault(0)
    }
}
