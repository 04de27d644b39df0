/*
 * Builds a calendar options form with reminder choices, invitee addresses and a status area, and
 * sends the resulting event to the calendar repository. Typed addresses go through updateEmails
 * into the shared InviteState, and refreshLists redraws the reminder and invitee toggles from that
 * state. Each toggle flips its own value in that state. submit merges those choices into the
 * caller's spec and creates the event off the main thread. It then writes one outcome row into
 * statusWrap, offering a retry with duplicates allowed when a similar event exists. The remaining
 * members expose the same views and store to other screens, while saveEvent and runSaving write an
 * edited event back to the device calendar and report the result in the same status area.
 */
package app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.activity.listTitle
import app.calls.InviteState
import app.calls.FlowLayout
import app.calls.MultiTextWatcher
import app.dispatch.AppServices
import app.calendar.AlreadyCreated as AlreadyAdded
import app.calendar.CalendarEventSpec
import app.calendar.CreateEventResult
import app.calendar.Created
import app.calendar.EventUtils
import app.calendar.InvalidDraft as Failed
import app.calendar.MessageFailure
import app.calendar.DuplicateFound as SimilarExists
import app.util.DesignSettings
import app.util.dpToPx
import app.ui3.SectionCard
import app.ui3.TextStyle
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.AlertBanner
import app.tasks2.JobStore
import app.settings2.ServiceFactory
import calendar.sync.CalendarStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.ZoneId

internal class CalendarOptionsView(private val ctx: Context, val scope: CoroutineScope) {
    private val app = ctx.applicationContext
    /**
     * Built once per view from the application context. repository and calendar below expose this
     * same instance, and saveEvent expects its first component to be the CalendarStore created
     * here.
     */
    private val repo = AppServices(CalendarStore(app, 1), JobStore(app.filesDir, 2), ServiceFactory(24))
    @JvmField val repository = repo
    /**
     * Shared selection state. cache holds the chosen reminder minutes, rows holds the addresses
     * found in the typed text, view holds the addresses the user ticked, and source supplies the
     * organizer address.
     */
    val state = InviteState("")

    /** Root view. */
    val view: View

    private val remindersList: FlowLayout
    private val emailsList: FlowLayout
    val statusText: TextView
    private val statusWrap: LinearLayout

    /** Last request given to [submit], used by "Add anyway". */
    private var lastAdded: CalendarEventSpec? = null
    /**
     * Paired with lastAdded. Both are set before the request runs, so a retry uses the latest
     * submit even if that submit failed.
     */
    private var lastTitle: String? = null
    /**
     * Increases on every scheduleRefresh call and marks the latest one; currentPosition exposes
     * it.
     */
    private var refreshSeq = 0

    init {
        val t = DesignSettings.current(ctx)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val attendeesInput = ThemedViews.createEditTextWithDefaults(
            ctx, "Not set", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        )
        emailsList = FlowLayout(ctx, 8, 1)

        remindersList = FlowLayout(ctx, 8, 1)

        statusText = TextStyles.createStyledText(ctx, "", TextStyle.Footnote, t.secondaryText).apply {
            // Hidden until a problem is shown. The polite live region lets accessibility services
            // announce new text without interrupting the user.
            visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        statusWrap = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        val section = SectionCard(ctx, "Calendar options").apply {
            ViewFactory.setMargins(remindersList, ctx, 4)
            addRow(
                ThemedViews.createLabeledField(
                    ctx, "Reminders", remindersList
                )
            )
        }
        section.addRow(
            ThemedViews.createLabeledField(
                ctx,
                label = "Invite by e-mail (optional, comma separated)",
                content = LinearLayout(ctx).apply {
                    orientation =
                        LinearLayout.VERTICAL
                    // An id lets Android save and restore the typed addresses along with the view
                    // hierarchy.
                    attendeesInput.id = View.generateViewId()
                    addView(attendeesInput)
                    ViewFactory.setMargins(emailsList, ctx, 4)
                    addView(emailsList)
                    val note = TextStyles.createStyledText(
                        ctx,
                        "Invitations are sent by Google only to the addresses you add here.",
                        TextStyle.Footnote,
                        t.hintText
                    )
                    ViewFactory.setMargins(note, ctx, 6)
                    addView(note)
                }
            )
        )
        col.addView(section)
        ViewFactory.setMargins(statusText, ctx, 6)
        col.addView(statusText)
        col.addView(statusWrap)

        attendeesInput.addTextChangedListener(MultiTextWatcher(2, this))
        refreshLists()
        scheduleRefresh()
        // view has no initializer, so init must assign it; it is set last, after both lists are
        // filled.
        view = col
    }

    fun refreshLists() {
        remindersList.removeAllViews()
        for (minutes in EventUtils.reminderOptions) {
            // Larger units are tried first: days come before hours, so 1440 reads 1 day before and
            // 120 reads 2 hours before. 90 matches neither, so it falls through to 90 min before.
            val label = when {
                minutes == 0 -> "At start"
                minutes < 60 -> "$minutes min before"
                minutes % 1440 == 0 -> {
                    val days = minutes / 1440
                    if (days == 1) "1 day before" else "$days days before"
                }
                minutes % 60 == 0 -> {
                    val hours = minutes / 60
                    if (hours == 1) "1 hour before" else "$hours hours before"
                }
                else -> "$minutes min before"
            }
            remindersList.addView(
                ThemedViews.createRadioOption(ctx, label, minutes in state.cache) {
                    // remove returns false when the minute was not selected, so each click toggles
                    // it into or out of state.cache.
                    if (!state.cache.remove(minutes)) state.cache.add(minutes)
                }
            )
        }
        emailsList.removeAllViews()
        // Invitee toggles come from state.rows, each marked selected when it is in state.view. A
        // click flips membership the same way as for reminders.
        for (email in state.rows) {
            emailsList.addView(
                ThemedViews.createRadioOption(ctx, email, email in state.view) {
                    if (!state.view.remove(email)) state.view.add(email)
                }
            )
        }
    }

    /**
     * Adds the record to Google Calendar with the chosen reminders and invitees and shows the outcome.
     * [allowDup] lets the event be created although a similar one exists.
     */
    suspend fun submit(title: String, spec: CalendarEventSpec, allowDup: Boolean): CreateEventResult {
        // The caller's spec is stored before the overrides below, so Add anyway reapplies whatever
        // reminders and invitees are selected at retry time.
        lastAdded = spec; lastTitle = title
        // No reminders chosen keeps the spec's own reminders. Attendees become the selected
        // invitees. An empty organizer keeps spec.organizer.
        val spec = spec.copy(
            reminders = if (state.cache.isEmpty()) spec.reminders else state.cache.toList(),
            attendees = state.buildFilter().first as List<String>,
            organizer = (state.source as String).ifEmpty { spec.organizer }
        )
        // Only the repository call runs on the IO dispatcher. The view changes after it resume on
        // the caller's context, which has to be the main thread for them.
        val result = withContext(Dispatchers.IO) {
            repo.createEvent(title, spec, allowDup)
        }
        // Each outcome replaces the previous status row, so only one result is shown at a time.
        statusWrap.removeAllViews()
        when (result) {
            is Created -> {
                statusWrap.addView(createStatusRow(DesignSettings.active().success, "✓ Added to Google Calendar: ${result.event.title}"))
                scheduleRefresh()
            }

            is AlreadyAdded -> {
                statusWrap.addView(createStatusRow(DesignSettings.active().success, "✓ Already added to Google Calendar."))
                scheduleRefresh()
            }

            is SimilarExists -> {
                // The existing event's list title is formatted in the device's time zone.
                val line = "⚠ A similar event exists: ${result.existing.listTitle(ZoneId.systemDefault())}"
                val row = createStatusRow(DesignSettings.active().warning, line)
                addAction(row, "Add anyway") {
                    // Title and spec are read when the button is clicked, so the most recent
                    // submit is the one retried, now with allowDup set.
                    val retryTitle = lastTitle
                    val retrySpec = lastAdded
                    if (retryTitle != null && retrySpec != null) {
                        scope.launch { submit(retryTitle, retrySpec, true) }
                    }
                }
                addAction(row, "Keep existing") {
                    // Removes the warning and its buttons without creating anything.
                    statusWrap.removeAllViews()
                }
                statusWrap.addView(row)
            }

            is Failed -> statusWrap.addView(createStatusRow(DesignSettings.active().danger, "✗ ${result.errors.joinToString()}"))

            is MessageFailure -> statusWrap.addView(createStatusRow(DesignSettings.active().danger, "✗ Google Calendar: ${result.message}"))
        }
        // The result is also returned so callers can act on it beyond the status row.
        return result
    }

    private fun createStatusRow(color: Int, statusText: String): LinearLayout {
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        val t = DesignSettings.current(ctx)
        // Maps the passed color back to a banner tone by comparing it with the current theme's
        // colors. The first equal branch wins, accent also gives Info, and any other color gives
        // Neutral.
        val tone = when (color) {
            t.warning -> Tone.Warning
            t.danger -> Tone.Danger
            t.success -> Tone.Success
            t.info -> Tone.Info
            t.accent -> Tone.Info
            else -> Tone.Neutral
        }
        // The banner's tone replaces the leading status symbol.
        val text = statusText.removePrefix("✓ ").removePrefix("✗ ").removePrefix("⚠ ")
        // Only one leading symbol is dropped, so ✓ Already added to Google Calendar. is shown as
        // Already added to Google Calendar.
        layout.addView(AlertBanner(ctx, tone, text, null, null))
        ViewFactory.setMargins(layout, ctx, 8)
        return layout
    }

    fun addAction(row: LinearLayout, text: String, onClick: () -> Unit) {
        // Reuses the row's last child when it is a LinearLayout tagged actions; otherwise it
        // creates that strip and appends it. Successive calls therefore line the buttons up in one
        // horizontal row below the banner.
        val actions = (row.getChildAt(row.childCount - 1) as? LinearLayout)?.takeIf { it.tag == "actions" } ?: LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            tag = "actions"
            row.addView(this)
        }
        actions.addView(
            ThemedViews.createTextAction(ctx, text, onClick),
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                // Spaces each action from the next one.
                marginEnd = 16.dpToPx(ctx)
            }
        )
    }

    /** Collects up to five distinct e-mail addresses from [text], leaving out the organizer. */
    fun updateEmails(text: String) {
        val organizer = state.source as String
        state.rows = EventUtils.emailFindPattern.findAll(text)
            .map { it.value.trim().trim('.', ',', ';', ':').lowercase() }
            .filter { !it.equals(organizer, ignoreCase = true) }
            .distinct().take(5).toList()
        // Ticks for addresses that left the text are dropped, so a selection cannot outlive its
        // row.
        state.view.retainAll(state.rows)
        refreshLists()
    }

    /** Starts a background refresh; only the most recent one may still apply. */
    fun scheduleRefresh() {
        // Each call takes a new token. A coroutine that starts after a newer call sees a different
        // refreshSeq and returns at once.
        val token = ++refreshSeq
        scope.launch {
            if (token != refreshSeq) return@launch
        }
    }

    // What the last-event row (syncCalendarEvent) and its editor (EventEditorAction) use.
    val context: Context get() = ctx
    /**
     * This and resultContainer both give the statusWrap container that holds outcome rows.
     */
    val container: LinearLayout get() = statusWrap
    val resultContainer: LinearLayout get() = statusWrap
    /** The last submitted request (title and caller's spec), which "Add anyway" (ViewClearAction 1) resubmits. */
    val spec: CalendarEventSpec? get() = lastAdded
    /**
     * The title from the last submit, or null before any submit.
     */
    val title: String? get() = lastTitle
    val currentPosition: Int get() = refreshSeq
    val calendar: AppServices get() = repo

    /**
     * Same as createStatusRow, open to callers outside this class.
     */
    fun createRow(colors: Int, title: String): LinearLayout = createStatusRow(colors, title)

    /**
     * Both addAction overloads erase to the same JVM signature, so this one needs its own JVM
     * name. Naming onClick sends the call to the Unit-returning overload, and the listener's
     * result is discarded.
     */
    @JvmName("addListenerAction")
    fun addAction(row: LinearLayout, label: String, listener: () -> Any?) = addAction(row, label, onClick = { listener() })

    /** [view] under the name TaskReminderSection uses. */
    val root: View get() = view

    // The last event's editor (EventEditorAction, OdooTask kind 4).
    /** Where the editor shows a problem with the typed values. */
    val problemLabel: TextView get() = statusText

    /** Writes [event]'s title and times over [source] in the device calendar, keeping its other details. */
    fun saveEvent(source: app.calendar.CalendarEvent, event: app.calendar.CalendarEvent): Boolean =
        (repo.first as CalendarStore).updateEvent(source.id, EventUtils.buildEventData(
            event.toSpec().copy(location = source.location, description = source.description), ZoneId.systemDefault()))

    /** Runs [save] off the main thread and shows its outcome; [keepForm] leaves the edit form in place after a success. */
    suspend fun runSaving(save: () -> Boolean, keepForm: Boolean) {
        // runCatching turns a thrown exception into a failure, so both an exception and a false
        // return reach the error branch.
        val result = withContext(Dispatchers.IO) { runCatching(save) }
        if (result.getOrNull() != true) {
            // The exception's message is shown when there is one; a plain false gets the generic
            // text.
            statusText.text = "✗ " + (result.exceptionOrNull()?.message ?: "The calendar did not accept the change.")
            statusText.visibility = View.VISIBLE
            return
        }
        // A success hides any earlier problem text.
        statusText.visibility = View.GONE
        // With keepForm, the earlier rows stay and the success row is appended below them.
        if (!keepForm) statusWrap.removeAllViews()
        statusWrap.addView(createStatusRow(DesignSettings.active().success, "✓ Event changed in the calendar."))
        scheduleRefresh()
    }
}
