package app.calls

import android.view.View
import app.calendar.CalendarEvent
import app.calendar.EventUtils
import app.ui.CalendarOptionsView
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.launch
import android.widget.EditText
import outbox.DraftUtils

/** OdooTask's kind 4 (EventEditorAction's "Save changes"); the kinds no caller builds stand in OdooTask3. */
class OdooTask2(
    val f0: Any?, val f1: Any?, val f2: Any?, val f3: Any?, val f4: Any?, val f5: Any?,
    val kind: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        4 -> {
            val titleInput = f0 as EditText
            val dateInput = f1 as EditText
            val startInput = f2 as EditText
            val endInput = f3 as EditText
            val source = f4 as CalendarEvent
            val view = f5 as CalendarOptionsView
            val status = view.problemLabel
            val title = titleInput.text.toString()
            val date = dateInput.text.toString()
            val startText = startInput.text.toString()
            val endText = endInput.text.toString()
            val result: Pair<CalendarEvent?, String?> = run {
                val day = try {
                    LocalDate.parse(date.trim())
                } catch (_: Exception) { return@run null to "Use the date format YYYY-MM-DD." }
                val candidateEvent = if (!startText.isBlank()) {
                    val startTime = DraftUtils.parseTime(startText)
                        ?: return@run null to "Use the time format HH:mm (for example 15:30)."
                    // A blank end means one hour after the start. An explicit end is taken as
                    // typed, and whether it falls before the start is left to validate.
                    val endTime = if (endText.isBlank()) startTime.plusHours(1)
                    else DraftUtils.parseTime(endText)
                    if (endTime == null) return@run null to "Use the time format HH:mm (for example 16:30)."
                    val s = LocalDateTime.of(day, startTime)
                    val e = LocalDateTime.of(day, endTime)
                    // This handles a blank end that wraps past midnight. For a start of 23:30,
                    // plusHours gives 00:30 on the same date, which is not after the start, so the
                    // end becomes the next day at 00:30.
                    val end = if (endText.isBlank() && !e.isAfter(s)) s.plusHours(1) else e
                    CalendarEvent(
                        source.id, title, s, end, false,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                } else {
                    // A blank start gives an all-day event that starts and ends at midnight of
                    // that day.
                    CalendarEvent(
                        source.id, title, day.atStartOfDay(), day.atStartOfDay(), true,
                        source.organizer, source.calendarId, source.attendees, source.reminders, "",
                    )
                }
                val validation = EventUtils.validate(candidateEvent)
                // Only the first validation message is shown.
                if (validation.isEmpty()) candidateEvent to null else null to validation.first()
            }
            val event = result.first
            if (event == null) {
                status.text = "Problem: " + (result.second ?: "")
                status.visibility = View.VISIBLE
            } else {
                val save = { view.saveEvent(source, event) }
                view.scope.launch { view.runSaving(save, false) }
            }
            Unit
        }
        else -> Unit
    }
}
