/*
 * Turns a filled-in capture form into Google Calendar and Google Tasks entries and into status
 * rows for the screen. attachFiles and saveToGoogle read the TaskReminderSection to decide which
 * steps run. They call addToCalendar and then addToTasks, gathering their StatusMessages into one
 * shared list that becomes a TextLines. addToCalendar reads the phone's calendars on the IO
 * dispatcher, rebuilds the event for the chosen calendar and maps the submit outcome to a message.
 * When it cannot write the event, it falls back to buildEventResult, which packs the event into
 * Calendar insert extras behind a button. createRowView renders any of these messages as a banner
 * with an optional link below it.
 */
package app.rules

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Events
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calendar.CalendarAccessResult
import app.calendar.CalendarFailure
import app.calendar.CalendarInfo
import app.calendar.CalendarStatus
import app.calendar.EventAlreadyExists
import app.calendar.EventCreated
import app.calendar.EventRejected
import app.calendar.EventUtils
import app.calendar.MessageFailure
import app.calendar.SimilarEventExists
import app.calendar.info
import app.calls.ActionTask5
import app.calls.AssistUtils
import app.calls.CalendarReadTask
import app.calls.MultiTextWatcher
import app.calls.ScreenCallbacks
import app.calls.UserSearchTask
import app.capture.model.CapturePlan
import app.capture.model.SaveSteps
import app.capture.model.StepStatus
import app.intent.IntentExtras
import app.tasks2.FailureInfo
import app.tasks2.SaveStatus
import app.tasks2.TaskStatus
import app.ui.ActionRunner2
import app.ui.AssistantUi
import app.ui.BuildFailure
import app.ui.GoogleTasksAction
import app.ui.OpenMainScreenAction
import app.ui.RecordBuilder
import app.ui.ResultFailure
import app.ui.ScreenProvider
import app.ui.StatusMessage
import app.ui.TaskReminderSection
import app.ui.TextLines
import app.ui3.AlertBanner
import app.ui3.ThemedViews
import app.ui3.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import outbox.DraftUtils
import app.media.UiHelpers
import java.time.ZoneId

/**
 * Every field is typed Any, and what it holds depends on the constructor used. The calendar and
 * tasks methods cast the providers to ScreenProvider and context to ContextThemeWrapper, so they
 * work only on an object made with the first constructor; other objects fail the cast with
 * ClassCastException.
 */
class CaptureActions {

    companion object {
        /**
         * Offers the Calendar app's own insert screen, filled in from the form,
         * when the event could not be written directly.
         */
        fun buildEventResult(
            batch: CaptureActions,
            extras: Map<String, Any?>,
            description: String?,
            prefix: String,
            detail: Pair<String, () -> Any?>?,
        ): StatusMessage {
            // Builds the record with no calendar chosen yet: the last two arguments are the slots
            // that addToCalendar fills with the selected calendar's id and account.
            val built = RecordBuilder.buildRecord(
                (batch.calendarProvider as ScreenProvider).screen.recordSource, extras,
                (batch.userProvider as ScreenProvider).screen.recordType,
                (batch.subjectProvider as ScreenProvider).get() as String,
                (batch.noteProvider as ScreenProvider).get() as String,
                -1L, "",
            )
            // Only a ResultFailure carries the built event in result. Any other outcome returns a
            // failure row, using a BuildFailure's message when there is one.
            if (built !is ResultFailure) {
                val bad =
                    "Google Calendar: " + ((built as? BuildFailure)?.message
                        ?: "no event could be built")
                return StatusMessage(
                    false, bad, detail = detail,
                )
            }
            val spec = built.result
            // EventUtils turns the spec into title, location, attendees and start and end millis,
            // resolved in the device's default time zone.
            val data = EventUtils.buildEventData(spec, ZoneId.systemDefault())
            val loc = data.location
            val attendees = data.attendees
            val notes = StringBuilder()
            notes.append(spec.description.trim())
            val od = description?.trim()
            // Only a plain https link is appended to the notes.
            val odoo = od?.takeIf {
                // For example, a single https URL with no spaces and at most 300 characters is
                // kept. A value with a space, another scheme or more than 300 characters is
                // dropped, and the notes carry only the spec's description.
                it.startsWith("https://") &&
                    it.length <= 300 &&
                    it.none { c: Char -> c.isWhitespace() }
            }
            if (odoo != null) {
                if (notes.isNotEmpty()) notes.append("\n\n")
                notes.append("Also in Odoo: ").append(odoo)
            }
            // Notes are cut to their first 8000 characters after the link is added, so a very long
            // description can push the link out.
            val notesText = notes.toString().take(8000)
            // A linked map keeps the title first. Location, notes and attendees are added only
            // when present, so the insert screen gets no empty fields.
            val fields = linkedMapOf<String, Any?>(
                Events.TITLE to data.title,
            )
            if (!loc.isBlank()) {
                fields[Events.EVENT_LOCATION] = loc
            }
            if (!notesText.isBlank()) {
                fields[Events.DESCRIPTION] = notesText
            }
            // Attendees go in as one comma-separated string, so two attendees x and y become
            // "x,y".
            if (attendees.isNotEmpty()) {
                fields[Intent.EXTRA_EMAIL] = attendees.joinToString(",")
            }
            val times = mapOf(
                CalendarContract.EXTRA_EVENT_BEGIN_TIME to data.startMillis,
                CalendarContract.EXTRA_EVENT_END_TIME to data.endMillis,
            )
            val flags = mapOf(CalendarContract.EXTRA_EVENT_ALL_DAY to data.allDay)
            val intentExtras = IntentExtras(fields, times, flags, 9)

            // This is always a failure row, but with an action attached, so createRowView shows it
            // as a warning with the Open in Calendar app button rather than as an error.
            return StatusMessage(
                false,
                "$prefix Nothing is lost: open the Calendar app with the event filled in and tap Save there.",
                ActionRunner2(batch, 13, intentExtras),
                "Open in Calendar app",
                detail,
            )
        }
    }

    @JvmField
    val context: Any
    val scope: Any
    /**
     * In the form constructor, accountProvider yields the TaskReminderSection with the calendar
     * checkbox, the phone calendar section and the Google Tasks section. In the search constructor
     * it holds the search function instead.
     */
    val accountProvider: Any
    /**
     * In the form constructor, calendarProvider and userProvider supply the screen's recordSource
     * and recordType for RecordBuilder. In the search constructor they hold the onSelect callback
     * and the outer layout.
     */
    val calendarProvider: Any
    val userProvider: Any
    /**
     * subjectProvider's value goes to RecordBuilder as a String; in the search constructor it is
     * the results layout under the text field.
     */
    val subjectProvider: Any
    /**
     * Depending on the constructor, handler is the message callback, the main-looper Handler or a
     * BatchProgress.
     */
    val handler: Any

    /**
     * noteProvider is the chosen note String source for RecordBuilder and addTask. The search
     * constructor reuses it for the running search Job, which is why it is a var.
     */
    var noteProvider: Any? = null
    @JvmField
    var state: Any? = null
    /** [state] as a getter and setter too: MultiTextWatcher calls them, OpenMainScreenAction reads the field. */
    fun getState(): Any? = state
    fun setState(value: Any?) { state = value }

    /** The user search's running job and its waiting debounce runnable, as the assign panel's Cancel names them. */
    val job: Any? get() = noteProvider
    val pending: Any? get() = state
    /** The first constructor's message sink (its handler), as the calendar insert's failure shows through it. */
    val messages: Any? get() = handler

    /**
     * This is the form constructor, the only one whose fields satisfy the ScreenProvider casts in
     * the calendar and tasks methods.
     */
    constructor(
        context: ContextThemeWrapper, scope: CoroutineScope,
        accountProvider: ScreenProvider, calendarProvider: ScreenProvider,
        userProvider: ScreenProvider, subjectProvider: ScreenProvider,
        noteProvider: ScreenProvider, handler: (String) -> Unit, state: ScreenCallbacks,
    ) {
        this.context = context
        this.scope = scope
        this.accountProvider = accountProvider
        this.calendarProvider = calendarProvider
        this.userProvider = userProvider
        this.subjectProvider = subjectProvider
        this.noteProvider = noteProvider
        this.handler = handler
        this.state = state
    }

    /**
     * Builds a search box: an edit text above a results layout, both inside userProvider, and
     * starts a search at once.
     */
    constructor(
        context: Context, scope: CoroutineScope,
        search: suspend (String) -> Any?,
        onSelect: (Any?) -> Unit,
    ) {
        this.context = context
        this.scope = scope
        this.accountProvider = search
        this.calendarProvider = onSelect
        this.userProvider = AssistUtils.newVerticalLayout(context, 1)
        val editText = AssistantUi.createEditTextDefault(
            context, "Search a user…", 0,
        )
        this.subjectProvider = AssistUtils.newVerticalLayout(context, 1)
        // The Handler is built on the main looper, so runnables posted to it run on the UI thread.
        this.handler = Handler(Looper.getMainLooper())
        (userProvider as ViewGroup).addView(editText)
        (userProvider as ViewGroup).addView(subjectProvider as View)
        editText.addTextChangedListener(MultiTextWatcher(6, this))
        (noteProvider as Job?)?.cancel()
        // Starts the first search with an empty query as soon as the box is built and keeps its
        // Job in noteProvider, where job exposes it.
        noteProvider = scope.launch(block = UserSearchTask(this, "", null, 5))
    }

    /**
     * Fills the fields with maps, lists, a BatchProgress and BatchOptions, matched by name rather
     * than by parameter position.
     */
    constructor(
        context: LinkedHashMap<*, *>, scope: LinkedHashMap<*, *>,
        calendarProvider: ArrayList<*>, accountProvider: LinkedHashMap<*, *>,
        handler: BatchProgress, userProvider: ArrayList<*>, state: BatchOptions,
        subjectProvider: ArrayList<*>, noteProvider: ArrayList<*>,
    ) {
        this.context = context
        this.scope = scope
        this.calendarProvider = calendarProvider
        this.accountProvider = accountProvider
        this.handler = handler
        this.userProvider = userProvider
        this.state = state
        this.subjectProvider = subjectProvider
        this.noteProvider = noteProvider
    }

    /**
     * Builds the view for one status row, with its optional link below it.
     */
    fun createRowView(result: StatusMessage): LinearLayout {
        val ctx = context as ContextThemeWrapper
        // Success wins. A failure with an action is a Warning the user can act on, and a failure
        // with nothing to tap is Danger.
        val tone = if (result.success) {
            Tone.Success
        } else if (result.action != null) {
            Tone.Warning
        } else {
            Tone.Danger
        }
        // The retry label is passed only together with an action.
        val alert = AlertBanner(
            ctx, tone, result.message,
            if (result.action != null) result.retryLabel else null,
            result.action,
        )

        // Without a detail link the banner itself is returned, with the same 8f top margin the
        // wrapper would have.
        val detail = result.detail
            ?: return alert.apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = UiHelpers.dpToPxThemed(ctx, 1, 8f).toInt()
                }
            }

        // With a detail link, a vertical layout takes the top margin and stacks the banner above
        // tappable text whose tap runs detail.second.
        val packed = UiHelpers.newVerticalLayout(ctx, 1).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = UiHelpers.dpToPxThemed(ctx, 1, 8f).toInt()
            }
        }
        packed.addView(
            alert, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        packed.addView(
            ThemedViews.createTappableText(
                ctx, detail.first, detail.second,
            ),
        )
        return packed
    }

    suspend fun addToCalendar(
        draft: String,
        row: Map<String, Any?>,
        odoo: String?,
    ): StatusMessage {
        // sync gives the phoneCalendarSection used to submit the event. It is also handed to
        // ActionTask5 when a similar event blocks the insert.
        val sync = (accountProvider as ScreenProvider).get() as TaskReminderSection

        // The calendar read runs on the IO dispatcher. A null result means the calendars could not
        // be read, so the user gets the Calendar-app fallback with a Calendar check link.
        val li = withContext(Dispatchers.IO, CalendarReadTask(this, null, 6))
            ?: return buildEventResult(
                this, row, odoo,
                "Google Calendar: the phone's calendar could not be read.",
                Pair("Calendar check", OpenMainScreenAction(this, 1)),
            )
        // A CalendarAccessResult means no calendar is usable here; the link offered depends on
        // whether permission is the cause.
        if (li is CalendarAccessResult) {
            val status = li.info
            val permissionMissing =
                status.status == CalendarStatus.NO_PERMISSION ||
                    status.status == CalendarStatus.PERMISSION_PARTIAL
            // The detail is trimmed of trailing dots so that exactly one period ends it. Headline
            // "No access" and detail "Allow it in settings.." give "Google Calendar: No access.
            // Allow it in settings."
            return buildEventResult(
                this, row, odoo,
                "Google Calendar: " +
                    status.headline +
                    ". " +
                    status.detail.removeSuffix(". ").trimEnd { it == '.' } +
                    ".",
                if (permissionMissing) {
                    Pair("Grant calendar permission", OpenMainScreenAction(this, 2))
                } else {
                    Pair("Calendar check", OpenMainScreenAction(this, 3))
                },
            )
        }
        // Any other result is cast to CalendarFailure. It supplies the calendar to write to and an
        // optional reason, which is shown after a successful insert.
        val failure = li as CalendarFailure
        val selected = CalendarInfo(failure.calendar)

        // Build the event again, this time for the chosen calendar and account.
        val event = when (val byExtras = RecordBuilder.buildRecord(
            (calendarProvider as ScreenProvider).screen.recordSource,
            row,
            (userProvider as ScreenProvider).screen.recordType,
            (subjectProvider as ScreenProvider).get() as String,
            (noteProvider as ScreenProvider).get() as String,
            selected.id,
            selected.account,
        )) {
            is BuildFailure ->
                return StatusMessage(false, "Google Calendar: ${byExtras.message}")

            is ResultFailure -> byExtras.result
            else -> return StatusMessage(false, "Google Calendar: no event could be built")
        }
        val optionsView = sync.phoneCalendarSection
        // The event is submitted under the key draft plus ".cal", so plan id p is sent as "p.cal".
        return when (val calAdded =
            optionsView.submit("$draft.cal", event, false)) {
            is EventCreated -> {
                val title = event.title
                val start = event.start
                val t = DraftUtils.truncate(50, title)
                val date = start.toLocalDate()

                // All-day events get no time. Other events add " at " plus the start time in
                // DraftUtils.TIME_FORMAT.
                val dateSuffix = if (event.allDay) ""
                else " at ${start.toLocalTime().format(DraftUtils.TIME_FORMAT)}"
                // A reason from the calendar read is appended after ". ", and it also adds the
                // "Turn this calendar on" link below the row.
                val offSub =
                    failure.reason?.let { ". $it" } ?: ""
                StatusMessage(
                    success = true,
                    text = "Added to Google Calendar: \"$t\" on $date$dateSuffix" +
                        " (${selected.account})$offSub",
                    detail = if (failure.reason != null) {
                        Pair(
                            "Turn this calendar on",
                            ActionRunner2(this, 12, selected),
                        )
                    } else {
                        null
                    },
                )
            }

            is EventAlreadyExists -> {
                // An event the section reports as already present counts as success, so it does
                // not clear the caller's all-done flag.
                StatusMessage(
                    true, "Already added to Google Calendar.",
                )
            }

            is SimilarEventExists -> {
                // A similar event blocks the insert. The row carries an ActionTask5 with the
                // section, draft and event, and it shows as a warning.
                StatusMessage(
                    false, "Not added: a similar event is already in your calendar.",
                    action = ActionTask5(
                        this, sync, draft,
                        event, 9,
                    ),
                )
            }

            is EventRejected -> {
                // Only the first error is shown; an empty list falls back to "invalid event".
                StatusMessage(
                    false,
                    "Google Calendar: " + (calAdded.errors.firstOrNull()
                        ?: "invalid event"),
                )
            }

            is MessageFailure -> {
                // A submit that failed with a message still offers the Calendar-app fallback,
                // prefixed with that message.
                buildEventResult(
                    this, row, odoo,
                    ("Google Calendar: " + calAdded.message),
                    Pair("Calendar check", OpenMainScreenAction(this, 4)),
                )
            }
        }
    }

    // ------------------------------------------------- capture-plan entry

    /**
     * Runs the Google Calendar and Google Tasks steps for a capture plan.
     */
    suspend fun attachFiles(plan: CapturePlan, steps: SaveSteps?, empty: List<*>): TextLines {
        // rows collects one StatusMessage per step, in run order. full stays true only if every
        // step that ran succeeded.
        val rows = ArrayList<StatusMessage>()
        var full = true
        // The main step of a resumed save supplies hint, which is passed to addToCalendar as the
        // Odoo link and to addToTasks as the task hint. With no steps, both get null.
        val resumed1 = steps?.mainStep()
        if (resumed1 != null && resumed1.value.status == StepStatus.DONE) {
            empty.javaClass
        }
        var touched = false
        val screen = (accountProvider as ScreenProvider).get() as TaskReminderSection
        val calendarOn = screen.calendarChecked
        if (calendarOn) touched = true
        // The calendar step runs only when its checkbox is ticked, and always before the tasks
        // step, so its row comes first.
        if (calendarOn) {
            val sync = addToCalendar(plan.planId, plan.values, resumed1?.hint)
            rows.add(sync)
            if (!sync.success) full = false
        }
        // The tasks step is gated on isCalendarEnabled(). addToTasks appends its own row to rows
        // and returns whether it saved.
        if (screen.isCalendarEnabled()) {
            val addToTasks = addToTasks(plan.planId, resumed1?.hint, rows)
            if (!addToTasks) full = false
            touched = true
        }
        // With neither step on, rows is empty, full is true and touched is false.
        return TextLines(rows, full, touched)
    }

    suspend fun saveToGoogle(
        draft: String,
        row: Map<String, Any?>,
    ): TextLines {
        // Same flow as attachFiles but without a resumed step: no link or hint is passed on, and
        // touched is always reported as true.
        val rows = ArrayList<StatusMessage>()
        var ok = true
        val screenActions = (accountProvider as ScreenProvider).get() as TaskReminderSection
        if (screenActions.calendarChecked) {
            val addToCalendar = addToCalendar(draft, row, null)
            rows.add(addToCalendar)
            if (!addToCalendar.success) ok = false
        }
        if (screenActions.isCalendarEnabled()) {
            val addToTasks = addToTasks(draft, null, rows)
            if (!addToTasks) ok = false
        }
        return TextLines(rows, ok, true)
    }

    suspend fun addToTasks(
        planId: String,
        hint: String?,
        rows: ArrayList<StatusMessage>,
    ): Boolean {
        // The tasks section comes from the same TaskReminderSection as the calendar checkbox.
        val googleTasks =
            ((accountProvider as ScreenProvider).get() as TaskReminderSection).googleTaskSection
        val noteChosen = (noteProvider as ScreenProvider).get() as String

        // A null result from addTask adds no row and returns true, so the batch still counts as
        // complete.
        val attempted =
            googleTasks.addTask(planId, noteChosen, hint)
                ?: return true
        val code = attempted.state
        val message = "Google Tasks: " + attempted.message

        // Case order matters: DONE and NEEDS_AUTH are checked on the save status before the task's
        // own CANCELLED status.
        val saved: StatusMessage = when {
            code == SaveStatus.DONE -> StatusMessage(true, message)
            code == SaveStatus.NEEDS_AUTH -> {
                // Last sign-in failure recorded for Google, if any.
                val accountFailure = runCatching {
                    // The failure details are read from the application's private "wpg_google"
                    // preferences, and missing text keys read as empty strings.
                    val prefs = (context as ContextThemeWrapper).applicationContext
                        .getSharedPreferences("wpg_google", Context.MODE_PRIVATE)
                    val kind = prefs.getString("fail_kind", null)
                    if (kind == null) {
                        null
                    } else {
                        val head = prefs.getString("fail_head", "") ?: ""
                        val next = prefs.getString("fail_next", "") ?: ""
                        val explain = prefs.getString("fail_explain", "") ?: ""
                        val tech = prefs.getString("fail_tech", "") ?: ""
                        prefs.getLong("fail_at", 0L)
                        FailureInfo(kind, head, next, explain, tech)
                    }
                }.getOrNull()
                // The record itself is reported as saved. The row offers Connect Google as its
                // action and the one-time setup screen as its link.
                StatusMessage(
                    false,
                    "Your record is saved. " + (accountFailure?.let { "${it.head} ${it.next}" }
                        ?: "Google Tasks is not connected, so the task was not added to Google."),
                    GoogleTasksAction(googleTasks, 0),
                    "Connect Google",
                    Pair(
                        "Set up Google Tasks (one time)",
                        OpenMainScreenAction(this, 0),
                    ),
                )
            }

            // A cancelled task gets a plain failure row with no action, so it shows as Danger with
            // nothing to retry.
            attempted.task.status == TaskStatus.CANCELLED -> StatusMessage(
                false, message,
            )

            else -> StatusMessage(
                false, message,
                ActionRunner2(this, 11, googleTasks),
            )
        }
        // The row goes into the caller's list, after any calendar row already there.
        rows.add(saved)
        // Only DONE counts as success; needs-auth, cancelled and other outcomes all make the
        // caller's result incomplete.
        return code == SaveStatus.DONE
    }
}
