package app.service

import android.content.Context
import app.core.CalendarWriter
import app.provider.CalendarProvider
import app.storage.FileStore
import app.util.AiSettings
import app.util.IdSource
import kotlinx.coroutines.flow.MutableStateFlow

/** The phone calendar the events go to ([selectedCalendarId], -1 = none chosen) and its [writer]. */
class CalendarSettings(context: Context) {
    private val appContext = context.applicationContext
    val selectedCalendarId = MutableStateFlow(AiSettings.sp.getLong("calendarId", -1L))
    val writer = CalendarWriter(CalendarProvider(appContext, 1), FileStore(appContext.filesDir, 2), IdSource(24))
}

/** The services a calendar screen reads. */
class CalendarServices(context: Context) {
    val calendar = CalendarSettings(context)
}
