package app.ui

import app.calendar.CalendarEventSpec
import app.capture.model.ModelInfo
import app.util.ParsedItem
import outbox.DraftUtils
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Builds the phone-calendar event of a capture (CaptureActions' Google Calendar step) from the
 * form's values: a ResultFailure holding the event, or a BuildFailure saying why there is none.
 */
object RecordBuilder {
    /**
     * A meeting's "start" and "stop" give a timed event ("allday" makes it all-day); without a
     * start, the record's "date_deadline" or "date" gives an all-day event on that day. The
     * capture's e-mail addresses become the attendees.
     */
    fun buildRecord(
        source: CaptureFormPanel.CaptureSource,
        values: Map<String, Any?>,
        type: ModelInfo,
        subject: String,
        note: String,
        calendarId: Long,
        organizer: String,
    ): ParsedItem {
        val title = subject.trim()
        if (title.isEmpty()) return BuildFailure("the ${type.label.lowercase()} has no title")
        val start = dateTimeOf(values["start"])
        val event = if (start != null) {
            val stop = dateTimeOf(values["stop"]) ?: start
            CalendarEventSpec(calendarId, title, start, stop, values["allday"] == true,
                locationOf(values), note.trim(), emptyList(), source.emails, organizer)
        } else {
            val day = dayOf(values["date_deadline"]) ?: dayOf(values["date"])
                ?: return BuildFailure("the ${type.label.lowercase()} has no date")
            CalendarEventSpec(calendarId, title, day.atStartOfDay(), day.atStartOfDay(), true,
                locationOf(values), note.trim(), emptyList(), source.emails, organizer)
        }
        return ResultFailure(event)
    }

    private fun locationOf(values: Map<String, Any?>): String = (values["location"] as? String).orEmpty().trim()

    /** A date-time field's value: a LocalDateTime, or the form's "YYYY-MM-DD HH:mm:ss" text. */
    private fun dateTimeOf(value: Any?): LocalDateTime? = value as? LocalDateTime
        ?: (value as? String)?.let { runCatching { LocalDateTime.parse(it.trim(), DraftUtils.DATE_TIME_FORMAT) }.getOrNull() }

    /** A date field's value: the form's LocalDate, or Odoo's "YYYY-MM-DD" text. */
    private fun dayOf(value: Any?): LocalDate? = when (value) {
        is LocalDate -> value
        is LocalDateTime -> value.toLocalDate()
        is String -> runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull()
        else -> null
    }
}
