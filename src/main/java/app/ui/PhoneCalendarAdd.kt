package app.ui

import app.activity.DateTimes
import app.activity.htmlToText
import app.activity3.CalendarEvent
import app.calendar.AlreadyCreated
import app.calendar.CalendarEventSpec
import app.calendar.Created
import app.calendar.EventSyncer
import app.calendar.MessageFailure
import app.util.AiSettings
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The meeting card's "Add to my phone calendar": a linked copy of [event] goes into the phone
 * calendar chosen in Calendar check (as NewMeetingScreen.addToPhoneCalendar does for a new
 * meeting); the outcome line is shown under the card, as Remove's is (SyncRecordsTask 1).
 */
internal class PhoneCalendarAdd(private val owner: MeetingPanel, private val event: CalendarEvent) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val outcome = withContext(Dispatchers.IO) { runCatching { add() }.getOrElse { it.message ?: "Calendar error." } }
        owner.highlight = Pair(event.id, outcome)
        owner.phoneEvents = null
        owner.env.onDataChanged?.run()
    }

    private fun add(): String {
        val calendarId = AiSettings.sp.getLong("calendarId", -1L)
        if (calendarId <= 0L) return "Not added to the phone calendar: choose a calendar in Calendar check first."
        val info = DateTimes.calendarAt(Instant.now(), ZoneId.systemDefault())
        val start = event.startLocal(info) ?: return "Not added to the phone calendar: the meeting has no start."
        val spec = CalendarEventSpec(
            calendarId, event.name, start, event.stopLocal(info) ?: start.plusHours(1), event.allDay,
            event.location, htmlToText(event.descriptionHtml), emptyList(), event.partnerNames, event.userName.orEmpty(),
        )
        val services = owner.env.odooModel
        return when (val result = EventSyncer(services.preferences, services.database)
            .saveEvent(event.id, owner.env.host.client.recordUrl(event.id, 0, "calendar.event"), spec)) {
            is Created, is AlreadyCreated -> "Added to the phone calendar."
            is MessageFailure -> "Not added to the phone calendar: " + result.message
            else -> "Not added to the phone calendar."
        }
    }
}
