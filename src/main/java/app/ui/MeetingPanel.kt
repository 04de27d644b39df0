/*
 * Builds the meetings tab of the plan screen from an agenda. It shows a toggle between upcoming
 * meetings and the past two weeks, meeting cards grouped by day with an optional expanded details
 * section, and a list of phone calendar entries this app added. The panel's fields hold the view
 * state and the phone calendar data, and render reads them again on every call. Each button gets
 * an action object that takes this panel, the event and a numeric code. The phone calendar list
 * loads lazily: the first render that finds it null launches a single load.
 */
package app.ui

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.activity3.AgendaData
import app.activity3.CalendarEvent
import app.activity3.PlanUtils
import app.calendar.EntryStatus
import app.calendar.PhoneEventRecord
import app.calls.ActionRunnable2
import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.ui2.NotificationUi
import app.util.DesignSettings
import app.util.ModelLabelMapper
import app.ui3.ThemedViews
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Holds only view state; env supplies the view factory, the host, the clock and the agenda.
 */
internal class MeetingPanel(@JvmField val env: OdooSession) {
    /**
     * When true, render shows days from the past 14, newest first, instead of the next 30 days.
     */
    var showPast = false
    /**
     * Only the card whose event id equals this value renders its details section and a "Less"
     * button.
     */
    @JvmField
    var expandedMeetingId = 0
    /**
     * The card whose id equals this value shows "Really delete?" on its delete button instead of
     * "Delete meeting".
     */
    @JvmField
    var deletingMeetingId = 0
    // Meeting id and the message shown inside that meeting's details.
    var highlight: Pair<Int, String>? = null
    // Entries this app added to the phone's calendar; null until they are loaded.
    var phoneEvents: List<EntryStatus>? = null
    // Phone calendar copies keyed by Odoo meeting id.
    var linkedEvents: Map<Int, PhoneEventRecord> = emptyMap()
    /**
     * Set when the phone calendar load is launched, so renders while phoneEvents is still null do
     * not start another load.
     */
    var loadRequested = false

    /**
     * Appends the whole tab to into from the current fields on each call; no views are kept
     * between calls.
     */
    fun render(into: LinearLayout, data: AgendaData?) {
        val ui = env.queue
        val host = env.host
        // A null agenda or meeting list adds nothing to the container, not even the toggle, and
        // does not start the phone calendar load.
        val meetings = data?.meetings ?: return
        val clock = env.timestamp
        // Selected index 1 means past; the ActionHandler2 with code 0 receives presses on this
        // toggle.
        into.addView(ui.createList(listOf("Upcoming", "Past 2 weeks"), if (showPast) 1 else 0, ActionHandler2(this, 0)).first)
        val groups = if (showPast) {
            // Groups the 14 days from two weeks back, keeps only days before today and reverses
            // them so the latest comes first; for example, with today on the 20th the range starts
            // on the 6th.
            val pastStart = clock.today.minusDays(14)
            PlanUtils.groupMeetingsByDate(meetings, clock, pastStart, 14).filter { it.date.isBefore(clock.today) }.reversed()
        } else PlanUtils.groupMeetingsByDate(meetings, clock, clock.today, 30)
        // Shown when the chosen window yields no group, even if the agenda holds meetings outside
        // it.
        if (groups.isEmpty()) into.addView(ui.createHeader(if (showPast) "No meetings in the last two weeks" else "No meetings coming up", "Meetings in your Odoo calendar where you are an attendee appear here. Use the side rail to add one."))
        // The day label comes from the signed day difference: -1, 0 and 1 get relative names, and
        // any other day is formatted like "Mon 3 Mar" in English, whatever the device locale.
        groups.forEach { group ->
            val dayLabel = when (ChronoUnit.DAYS.between(clock.today, group.date).toInt()) {
                -1 -> "Yesterday"
                0 -> "Today"
                1 -> "Tomorrow"
                else -> group.date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
            }
            into.addView(ui.createCountLabel(group.items.size, dayLabel + if (group.date == clock.today || showPast) "" else ""))
            group.items.forEach { event ->
                val card = ui.createPaddedLayout(DesignSettings.themeColors.surface)
                val row = ui.createHorizontalLayout()
                row.addView(ThemedViews.createIconView(24, host.context, "meeting"))
                row.addView(ui.createText(event.timeLabel(clock), 13.0f, ViewFactory.linkColor(), true))
                // A zero-width view with weight 1 pushes the badges that follow to the end of the
                // row.
                row.addView(View(host.context), LinearLayout.LayoutParams(0, 1, 1.0f))
                // A stored phone copy for this meeting id adds the "On phone" badge.
                val stored = linkedEvents[event.id]
                if (stored != null) row.addView(ui.createStyledText(DesignSettings.themeColors.successSoft, DesignSettings.themeColors.success, "On phone"))
                if (event.recurring) row.addView(ui.createStyledText(DesignSettings.themeColors.accentSoft, ViewFactory.linkColor(), "Repeats"))
                if (event.myStatus == "declined") row.addView(ui.createStyledText(DesignSettings.themeColors.dangerSoft, DesignSettings.themeColors.danger, "Declined"))
                card.addView(row)
                card.addView(ui.createText(event.name.ifEmpty { "(no title)" }, 15.0f, DesignSettings.themeColors.textPrimary, true))
                // Keeps only non-empty facts; for example, location "Room 2" with three partners
                // gives "Room 2 · 3 attendees", and a single partner gives no count.
                val facts = listOf(
                    event.location,
                    if (event.videoUrl.isNotEmpty()) "Video call" else "",
                    if (event.partnerIds.size > 1) "${event.partnerIds.size} attendees" else ""
                ).filter { it.isNotEmpty() }
                if (facts.isNotEmpty()) card.addView(ui.createCaption(facts.joinToString(" · "), 12.0f))
                val actions = LinearLayout(host.context); actions.orientation = LinearLayout.HORIZONTAL
                // Each button gets a CalendarEventAction for this event with its own code: 2 for
                // the details toggle and 3 for opening the meeting in Odoo.
                actions.addView(ui.createButton(if (expandedMeetingId == event.id) "Less" else "Details", CalendarEventAction(this, event, 2), false))
                actions.addView(ui.createButton("Open in Odoo", CalendarEventAction(this, event, 3), false))
                // The horizontal scroll wrapper, with its scrollbar hidden, lets the row of
                // buttons scroll sideways when it is wider than the card.
                card.addView(HorizontalScrollView(host.context).also { it.isHorizontalScrollBarEnabled = false; it.addView(actions) })
                if (expandedMeetingId == event.id) {
                    val details = ui.createVerticalLayout()
                    val dayPattern = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)
                    val start = event.startLocal(clock)
                    // All-day meetings use the first expanded date, falling back to the raw
                    // startDate string; timed meetings use the local start date, or nothing when
                    // it is null, before the time label.
                    val whenText = if (event.allDay) {
                        (event.expandDates(clock).firstOrNull()?.format(dayPattern) ?: event.startDate) + " (all day)"
                    } else {
                        (start?.format(dayPattern) ?: "") + ", " + event.timeLabel(clock)
                    }
                    details.addView(ui.createLabeledRow("When", whenText))
                    if (!event.allDay) {
                        // duration is in hours: 1.5 rounds to 90 minutes and shows "1 h 30 min",
                        // 0.75 gives "45 min" and 2.0 gives "2 h". A tiny positive value that
                        // rounds to 0 minutes shows "0 h", and zero or negative values add no row.
                        val hours = event.duration
                        if (hours > 0.0) {
                            val minutes = Math.round(60 * hours).toInt()
                            val rest = minutes % 60
                            val durationText = if (rest == 0) "${minutes / 60} h" else if (minutes < 60) "$minutes min" else "${minutes / 60} h $rest min"
                            details.addView(ui.createLabeledRow("Duration", durationText))
                        }
                    }
                    if (event.location.isNotEmpty()) details.addView(ui.createLabeledRow("Location", event.location))
                    if (event.videoUrl.isNotEmpty()) {
                        details.addView(ui.createLabeledRow("Video call", event.videoUrl))
                        details.addView(NotificationUi.createClickableLabel(ui, "Join video call", CalendarEventAction(this, event, 4)))
                    }
                    // userName may be null; the orEmpty calls treat null like an empty name.
                    if (event.userName.orEmpty().isNotEmpty()) details.addView(ui.createLabeledRow("Organizer", event.userName.orEmpty()))
                    // The label carries the attendee count, and the value lists one name per line.
                    if (event.partnerNames.isNotEmpty()) details.addView(ui.createLabeledRow("Attendees (${event.partnerNames.size})", event.partnerNames.joinToString("\n")))
                    if (event.alarmNames.isNotEmpty()) details.addView(ui.createLabeledRow("Reminders", event.alarmNames.joinToString(", ")))
                    // Capitalises the first letter of showAs and privacy and drops empty ones; the
                    // "Shown as" row is added even when both are empty.
                    val shownAs = listOf(
                        event.showAs.replaceFirstChar { it.uppercase() },
                        event.privacy.replaceFirstChar { it.uppercase() }
                    ).filter { it.isNotEmpty() }
                    details.addView(ui.createLabeledRow("Shown as", shownAs.joinToString(" · ")))
                    if (event.recurring) details.addView(ui.createLabeledRow("Repeats", event.recurrenceText + " (change repeating meetings in Odoo)"))
                    if (event.categNames.isNotEmpty()) details.addView(ui.createLabeledRow("Tags", event.categNames.joinToString(", ")))
                    // The link needs both a model name and a positive record id; code 5 opens that
                    // record.
                    if (event.resModel.isNotEmpty() && event.resId > 0) {
                        details.addView(ui.createLabeledRow("Linked to", ModelLabelMapper.labelForModel(event.resModel)))
                        details.addView(NotificationUi.createClickableLabel(ui, "Open the " + ModelLabelMapper.labelForModel(event.resModel).lowercase(Locale.ROOT), CalendarEventAction(this, event, 5)))
                    }
                    // The description is converted from HTML and stripped of code markers, and is
                    // shown only if any text remains.
                    if (stripCodeMarkers(htmlToText(event.descriptionHtml)).isNotEmpty()) {
                        details.addView(ui.createLabeledRow("Description", stripCodeMarkers(htmlToText(event.descriptionHtml))))
                    }
                    // Any non-empty status other than the three known ones reads "Not answered
                    // yet"; an empty status adds no row.
                    if (event.myStatus.isNotEmpty()) {
                        val answerText = when (event.myStatus) {
                            "accepted" -> "Going"
                            "tentative" -> "Maybe"
                            "declined" -> "Not going"
                            else -> "Not answered yet"
                        }
                        details.addView(ui.createLabeledRow("My answer", answerText))
                    }
                    // Codes 6 to 8 set the answer, and the third argument is true only for the
                    // button that matches myStatus.
                    val answers = LinearLayout(host.context); answers.orientation = LinearLayout.HORIZONTAL
                    answers.addView(ui.createButton("Going", CalendarEventAction(this, event, 6), event.myStatus == "accepted"))
                    answers.addView(ui.createButton("Maybe", CalendarEventAction(this, event, 7), event.myStatus == "tentative"))
                    answers.addView(ui.createButton("Not going", CalendarEventAction(this, event, 8), event.myStatus == "declined"))
                    details.addView(HorizontalScrollView(host.context).also { it.isHorizontalScrollBarEnabled = false; it.addView(answers) })
                    val phoneCopy = linkedEvents[event.id]
                    val phoneActions = LinearLayout(host.context); phoneActions.orientation = LinearLayout.HORIZONTAL
                    // Whether linkedEvents holds a copy for this id decides the button: code 9
                    // adds the meeting to the phone calendar and code 0 removes it.
                    if (phoneCopy == null) {
                        phoneActions.addView(ui.createButton("Add to my phone calendar", CalendarEventAction(this, event, 9), false))
                    } else {
                        phoneActions.addView(ui.createButton("Remove from phone calendar", CalendarEventAction(this, event, 0), false))
                    }
                    // Code 1 handles delete for both labels.
                    phoneActions.addView(ui.createButton(if (deletingMeetingId == event.id) "Really delete?" else "Delete meeting", CalendarEventAction(this, event, 1), false))
                    details.addView(HorizontalScrollView(host.context).also { it.isHorizontalScrollBarEnabled = false; it.addView(phoneActions) })
                    // The highlight message appears only in the card whose id matches its first
                    // value.
                    highlight?.takeIf { it.first == event.id }?.let { details.addView(NotificationUi.createHighlightTag(ui, it.second)) }
                    card.addView(details)
                }
                into.addView(card)
            }
        }
        // The property is copied to a local so the when branches can smart-cast it.
        val phoneCalendar = phoneEvents
        // A null list starts the load, a non-empty list is shown, and an empty list adds nothing.
        when {
            // The load runs in the host's coroutine scope, and the flag keeps later renders from
            // launching it again.
            phoneCalendar == null -> if (!loadRequested) { loadRequested = true; host.scope.launch { env.loadPhoneCalendar(this@MeetingPanel) } }
            phoneCalendar.isNotEmpty() -> {
                into.addView(ui.createCountLabel(phoneCalendar.size, "On this phone's calendar (added by this app)"))
                val zone = ZoneId.systemDefault()
                val dtPattern = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH)
                phoneCalendar.forEach { status ->
                    val card = ui.createPaddedLayout(DesignSettings.themeColors.surface)
                    val detail = status.detail
                    val entry = status.entry
                    card.addView(ui.createText((detail?.title ?: entry.title).orEmpty(), 14.0f, DesignSettings.themeColors.textPrimary, true))
                    val allDay = entry.allDay
                    // All-day starts are read in UTC with a date-only pattern; timed starts use
                    // the device zone and include the time.
                    val whenText = Instant.ofEpochMilli(entry.startTime).atZone(if (allDay) ZoneOffset.UTC else zone)
                        .format(if (allDay) DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH) else dtPattern)
                    // Searches every stored copy for this entry's event id; no match marks the
                    // entry as phone only.
                    val owner = linkedEvents.values.firstOrNull { it.phoneEventId == entry.eventId }
                    card.addView(ui.createCaption(whenText + (if (allDay) " (all day)" else "") + (if (owner != null) " · linked to the Odoo meeting #" + owner.odooEventId else " · phone only"), 12.0f))
                    // A null detail means the entry is no longer found in the Calendar app.
                    if (detail == null) card.addView(ui.createCaption("Removed from the Calendar app since.", 12.0f).also { it.setTextColor(DesignSettings.themeColors.danger) })
                    // Code 24 gets the owning record, which may be null for phone-only entries,
                    // together with the status.
                    card.addView(NotificationUi.createClickableLabel(ui, "Remove from phone calendar", ActionRunnable2(this, owner, status, 24)))
                    into.addView(card)
                }
            }
        }
    }

    /**
     * Does nothing while env.session (the agenda) is null; otherwise passes the agenda's doneCount along.
     */
    fun answerMeeting(attendance: CalendarEvent, status: String) {
        // The agenda is read once so the null check and the doneCount read use the same object.
        val agenda = env.session
        if (agenda != null) {
            OdooSession.runWithRetry(env, ResultBinder(attendance, status, agenda.doneCount), ActionHandler2(this, 1))
        }
    }

    /** The plan screen's session ([env]) under the name the phone calendar list's action reads. */
    val screen: OdooSession get() = env
}
