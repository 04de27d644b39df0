package app.ui

import android.view.View
import android.widget.Switch
import app.activity.DateTimes
import app.activity.htmlToText
import app.activity3.ActivityRepository
import app.activity3.PlanUtils
import app.activity3.ServiceContainer
import app.calendar.AlreadyCreated
import app.calendar.CalendarEventSpec
import app.calendar.Created
import app.calendar.EventSyncer
import app.calendar.MessageFailure
import app.calls.ActivityDraft
import app.calls.CaptureController
import app.capture.model.OdooClient
import app.capture.model.OdooModels
import app.util.AiSettings
import java.time.Instant
import java.time.ZoneId

/**
 * The "New meeting" page: Odoo's own calendar.event form, filled with [prefillTitle] as the name
 * and [organizer] (the note it came with) as the description once the form has loaded, a switch
 * for a linked copy in the phone's calendar, and Save. [linkedRecord] is the record the meeting is
 * about (model, id, name), null for none; [planContext] is the plan it was opened from.
 */
class NewMeetingScreen(
    @JvmField
    val linkedRecord: Triple<*, *, *>?,
    val prefillTitle: String,
    val organizer: String,
    val planContext: Any?,
) : Page() {
    /** A save is running; further taps on Save are ignored until it ends. */
    var saving = false

    /** The plan id this form saves under, made on the first save so a retry reuses it. */
    var errorMessage: String? = null

    var form: FormWidget? = null

    override fun getTitle() = "New meeting"

    override fun build(host: Navigator): View {
        val views = CaptureController(host)
        val widget = FormWidget(views.source, OdooModels.findModel("meeting"), null, host.scope, null, FormOptions(emptyList()), 1) { loaded ->
            ActivityDraft(28, this)(loaded)
        }
        form = widget
        views.rows.addView(widget.primaryContainer)
        val phoneCopy = Switch(views.source).apply { text = "Also add to my phone calendar" }
        views.rows.addView(phoneCopy)
        val save = AssistantUi.createButton(views.source, "Save meeting", true) { }
        save.setOnClickListener(PlanActionListener(this, widget, views, save, phoneCopy, host, PlanUtils.getRepository(host.context)))
        views.rows.addView(save)
        views.rows.addView(views.cache)
        return views.view
    }

    companion object {
        /**
         * Puts a linked copy of the saved meeting [eventId] into the phone calendar chosen in
         * Calendar check (EventSyncer keeps the link, so a retry makes no second copy). Returns the
         * line shown under the save; one starting with "Not added" reads as a failure.
         */
        @JvmStatic
        fun addToPhoneCalendar(
            screen: NewMeetingScreen,
            capture: CaptureController,
            services: ServiceContainer,
            client: OdooClient,
            repo: ActivityRepository,
            eventId: Int,
            values: Map<*, *>,
            alarmIds: List<*>,
            partnerNames: List<*>,
        ): String {
            val calendarId = AiSettings.sp.getLong("calendarId", -1L)
            if (calendarId <= 0L) return "Not added to the phone calendar: choose a calendar in Calendar check first."
            val event = repo.getCalendarEvent(eventId, repo.getCurrentUser())
                ?: return "Not added to the phone calendar: the meeting could not be read back."
            val info = DateTimes.calendarAt(Instant.now(), ZoneId.systemDefault())
            val start = event.startLocal(info) ?: return "Not added to the phone calendar: the meeting has no start."
            val spec = CalendarEventSpec(
                calendarId, event.name, start, event.stopLocal(info) ?: start.plusHours(1), event.allDay,
                event.location, htmlToText(event.descriptionHtml), emptyList(),
                partnerNames.map { it.toString() }, event.userName.orEmpty(),
            )
            return when (val result = EventSyncer(services.preferences, services.database)
                .saveEvent(eventId, client.recordUrl(eventId, 0, "calendar.event"), spec)) {
                is Created, is AlreadyCreated -> "Added to the phone calendar."
                is MessageFailure -> "Not added to the phone calendar: " + result.message
                else -> "Not added to the phone calendar."
            }
        }
    }
}
