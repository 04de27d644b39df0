/*
 * Builds the Plan page and redraws it from the session's agenda data whenever a load finishes, the
 * tab changes or the page is shown again. build must run first: it creates a fresh session, the
 * header, the tab control, the banner, the pull-to-refresh body and one panel per tab, then sets
 * built. renderPlan does nothing until built is set. Otherwise it recomputes the tab badges and
 * clears and refills the banner and body for the current tab. loadPlan sets the spinner, asks the
 * session to load, then records the activity counter and calls renderPlan. The Google tab launches
 * its own background checks when its results are missing, and onShow clears those results so they
 * are fetched again.
 */
package app.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.ui.TaskListPanel as p_2
import app.activity.AppState
import app.activity.ActivityCounter
import app.calendar.CalendarResolver
import app.util.CompanyFilters
import app.util.DesignSettings
import app.util.IconButtons
import app.menu.ModelLabels
import app.activity3.ActivityStatus
import app.activity3.AgendaData
import app.activity3.SyncErrorKind
import app.activity3.PlanUtils
import app.activity3.ServiceContainer
import app.tasks2.GoogleTasksHelper
import app.util.AiSettings
import app.tasks2.GoogleErrorKind
import app.form.PrefStore
import app.ui2.NotificationUi
import app.ui3.Animations
import app.ui3.HeaderBar
import app.ui3.ThemedViews
import com.synoria.capture.R
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The starting tab comes from initialTab unless a caller passes one; it is copied into the mutable
 * tab property so the tab control can change it later.
 */
class PlanScreen(tab: PlanTab = initialTab()) : Page() {
    /** The compiled default-argument call form; [mask] adds nothing. */
    constructor(tab: PlanTab, @Suppress("UNUSED_PARAMETER") mask: Int) : this(tab)

    /** Key of the current connection; a cached plan is only reused for the same key. */
    private val connKey: () -> String = { ServiceFactory.connKey() }

    /**
     * Also used as the header bar title, since build passes title to HeaderBar.
     */
    override fun getTitle() = "Plan"

    /**
     * Changed only by the tab control callback in build, which then updates the description line
     * and calls renderPlan.
     */
    var tab: PlanTab = tab
    /**
     * Replaced on every build; renderPlan reads the plan data, timestamp info, stale flag, error
     * message and note from it.
     */
    lateinit var env: OdooSession
    /**
     * Bound in build to the second result of the tab control; renderPlan passes the selected index
     * with four new labels, or null when there is no data yet.
     */
    private lateinit var setTab: (Int, List<String>?) -> Unit
    /**
     * These four panels stay null until build creates them with env; renderPlan dereferences them
     * with !!, which holds because it returns early until built is set.
     */
    private var activitiesTab: ActivityListBuilder? = null
    private var meetingsTab: MeetingPanel? = null
    private var tasksTab: p_2? = null
    private var googleTab: TaskPanel? = null
    /**
     * Holds the stale, error and note tags, and is cleared at the start of every render.
     */
    lateinit var banner: LinearLayout
    /**
     * The pull layout's content view; every render removes all its children and draws the current
     * tab again.
     */
    lateinit var body: LinearLayout
    /** Pull-to-refresh wrapper; its content is [body]. */
    lateinit var pull: PullRefreshLayout
    /**
     * Description line under the tabs; only the tab control callback updates it.
     */
    var headerText: TextView? = null
    /**
     * Set at the end of build, after all views and panels exist. Both renderPlan and onShow check
     * it, because they touch lateinit views.
     */
    private var built = false
    /** Set once the body has faded in for the first loaded plan. */
    private var animated = false
    /** ActivityCounter.count as of the last load, kept by the page: each build makes a new [env]. */
    private var loadedAt = ActivityCounter.count

    /**
     * force is passed through unchanged to env.load. The callback copies the session's counter
     * into loadedAt before redrawing, so onShow can later tell whether anything changed since this
     * load.
     */
    fun loadPlan(force: Boolean) {
        pull.refreshing = true
        env.load(force) { loadedAt = env.counter; pull.refreshing = false; renderPlan() }
    }

    /**
     * Rebuilds everything from scratch on each call, so repeated calls add no duplicate views. Any
     * state that has to survive a redraw, such as draft task text or the chosen filter, lives in
     * the panels.
     */
    fun renderPlan() {
        if (!built) return
        val data = env.session
        // Only the first render that has data fades in. Renders without data leave animated false,
        // so the fade still happens once the plan arrives.
        val animate = data != null && !animated
        if (data != null) {
            val info = env.timestamp
            val today = info.today
            val ods = data.activities
            val acts = data.doneActivities
            val tasks = data.tasks
            // Each count takes the activities whose status, judged against the session's timestamp
            // info, matches. The isEmpty checks only short-circuit to 0.
            val overdue = if (ods.isEmpty()) 0 else ods.count { it.statusFor(info) == ActivityStatus.OVERDUE }
            val dueToday = if (ods.isEmpty()) 0 else ods.count { it.statusFor(info) == ActivityStatus.TODAY }
            val planned = if (ods.isEmpty()) 0 else ods.count { it.statusFor(info) == ActivityStatus.PLANNED }
            val doneRecent = acts.size
            // A meeting counts once when its expanded dates contain today, however many days it
            // covers.
            val meetingsWeek = if (data.meetings.isEmpty()) 0 else data.meetings.count {
                it.expandDates(info).contains(today)
            }
            val weekList = PlanUtils.groupMeetingsByDate(data.meetings, info, today, 30)
            val meetingDays = weekList.sumOf { it.items.size }
            val tasksActive = if (tasks.isEmpty()) 0 else tasks.count { !it.isDone }
            val tasksOverdue = if (tasks.isEmpty()) 0 else tasks.count { td -> !td.isDone && td.deadlineDate(info)?.isBefore(today) == true }
            // The Activities badge adds overdue and due-today counts. For example, 2 overdue and 3
            // due today gives "Activities (5)". A zero count leaves the plain label, and Google
            // never gets a badge.
            setTab(tab.ordinal, listOf(
                "Activities" + (if (overdue + dueToday > 0) " (${overdue + dueToday})" else ""),
                "Meetings" + (if (meetingsWeek > 0) " ($meetingsWeek)" else ""),
                "Tasks" + (if (tasksActive > 0) " ($tasksActive)" else ""),
                "Google"))
        } else setTab(tab.ordinal, null)

        banner.removeAllViews()
        val shown = data
        // Stale data gets an age tag and a retry link. The age is whole minutes since asOf. For
        // example, 45 minutes shows "45 min ago", 90 shows "1 h ago" and 3000 shows "2 d ago".
        if (env.stale && shown != null) {
            val fetchedAt = shown.asOf
            val mins = (System.currentTimeMillis() - fetchedAt) / 60_000
            val age = when {
                mins < 1 -> "just now"
                mins < 60 -> "$mins min ago"
                mins < 1440 -> "${mins / 60} h ago"
                else -> "${mins / 1440} d ago"
            }
            // The session's last message, when present, is appended after " - " to explain why the
            // list is old.
            val error = env.lastMessage
            val reason = if (error == null) "" else " - $error"
            banner.addView(env.queue.createTag(DesignSettings.themeColors.warning, "Showing the list from $age$reason"))
            banner.addView(NotificationUi.createClickableLabel(env.queue, "Try again", { loadPlan(true) }))
        } else {
            // Data that is not stale hides any error. The error shows alone only when nothing has
            // loaded at all.
            val error = env.lastMessage
            if (error != null && shown == null) {
                banner.addView(env.queue.createTag(DesignSettings.themeColors.warning, error))
            }
        }
        // The note is added after any warning, whether or not the data is stale.
        env.note?.let { banner.addView(env.queue.createTag(DesignSettings.themeColors.ok, it)) }

        body.removeAllViews()
        if (data != null) {
            // Session notes head the body on every tab.
            for (note in data.notes.orEmpty()) body.addView(env.queue.createText(note, 13f, DesignSettings.themeColors.muted, false))
        }
        // The label lets branches with nothing more to draw use return@tabs and still reach the
        // loading placeholder and the first fade-in below.
        run tabs@{
            when (tab) {
                PlanTab.ACTIVITIES -> {
                    val activities = activitiesTab!!
                    val session = activities.environment
                    val ui = session.queue
                    // With no data, this tab draws nothing here; the loading header further down
                    // covers that case.
                    if (data != null) {
                        val done = data.doneActivities
                        val info = session.timestamp
                        // Each status group is sorted by due date, earliest first.
                        val dueToday = data.activitiesWithStatus(ActivityStatus.TODAY, info).sortedBy { it.dueDate }
                        val planned = data.activitiesWithStatus(ActivityStatus.PLANNED, info).sortedBy { it.dueDate }
                        val overdue = data.activitiesWithStatus(ActivityStatus.OVERDUE, info).sortedBy { it.dueDate }
                        // The filter is chosen only once per panel, and a new panel is made on
                        // each build. It opens on Overdue when nothing is due today but something
                        // is overdue; otherwise it opens on Today. Later renders keep whatever the
                        // user picked.
                        if (activities.listener == null) {
                            activities.listener = if (dueToday.isEmpty() && overdue.isNotEmpty()) ActivityFilter.OVERDUE else ActivityFilter.TODAY
                        }
                        // The order must match ActivityFilter's declaration order. Labels pair
                        // counts by index, and the ordinal switch below reads 0 as today, 1 as
                        // planned, 2 as overdue and 3 as done.
                        val counts = listOf(dueToday.size, planned.size, overdue.size, done.size)
                        val labels = ActivityFilter.values().mapIndexed { index, filter ->
                            filter.label + (if (counts[index] > 0) " ${counts[index]}" else "")
                        }
                        // Only the view half of the returned pair is used here; the chosen index
                        // is handed to InputHandler with the panel.
                        body.addView(ui.createList(labels, activities.listener!!.ordinal) { index -> InputHandler(activities, 0)(index) }.first)
                        when (activities.listener!!.ordinal) {
                            0 -> activities.renderActivities(body, dueToday, "Nothing due today", "Activities scheduled for today appear here.")
                            1 -> activities.renderActivities(body, planned, "Nothing planned", "Activities with a later due date appear here.")
                            2 -> activities.renderActivities(body, overdue, "Nothing overdue",
                                "Late activities appear here until you mark them done or move the date.")
                            3 -> {
                                // An empty done list shows an explanation and uses return@tabs to
                                // skip the per-day loop.
                                if (done.isEmpty()) {
                                    body.addView(ui.createHeader("Nothing finished lately",
                                        "Activities you mark done in the last 30 days appear here, as Odoo's chatter shows them."))
                                    return@tabs
                                }
                                // Items are walked in the order given, and a heading is added only
                                // when the day differs from the previous item. So items from one
                                // day share a heading only if they sit next to each other.
                                var lastDay: LocalDate? = null
                                for (item in done) {
                                    val resId = item.resId
                                    val model = item.resModel
                                    val note = item.feedback
                                    var heading = item.activityTypeName.orEmpty()
                                    val day = info.parseDate(item.doneAt)
                                    if (day != lastDay) {
                                        val dayLabel = if (day == null) {
                                            "Earlier"
                                        } else {
                                            // The offset is the number of days from today to the
                                            // done day. -1 shows "Yesterday", 0 "Today" and 1
                                            // "Tomorrow". Any other offset, such as -3, is
                                            // formatted as weekday, day and short month in
                                            // English.
                                            val offset = ChronoUnit.DAYS.between(info.today, day).toInt()
                                            val formatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
                                            when (offset) {
                                                -1 -> "Yesterday"
                                                0 -> "Today"
                                                1 -> "Tomorrow"
                                                else -> day.format(formatter)
                                            }
                                        }
                                        body.addView(ui.createCountLabel(null, dayLabel))
                                        lastDay = day
                                    }
                                    val card = ui.createPaddedLayout(DesignSettings.themeColors.surface)
                                    val top = ui.createHorizontalLayout()
                                    // An empty or missing type name shows as "Activity" beside the
                                    // check mark.
                                    val type = if (item.activityTypeName.isNullOrEmpty()) "Activity" else item.activityTypeName
                                    top.addView(ui.createText("\u2713  $type", 12f, DesignSettings.themeColors.success, true))
                                    card.addView(top)
                                    // The heading starts as the type name and is replaced by the
                                    // summary when one exists.
                                    if (item.summary.isNotEmpty()) heading = item.summary
                                    card.addView(ui.createText(heading, 15f, DesignSettings.themeColors.text, true))
                                    if (note.isNotEmpty()) card.addView(ui.createText(note, 12f, DesignSettings.themeColors.muted, false))
                                    // A link appears only with a model name and a positive record
                                    // id. An empty record name falls back to the id, so id 42
                                    // shows "#42".
                                    if (model.isNotEmpty() && resId > 0) {
                                        val modelLabel = ModelLabels.modelName(model)
                                        val name = item.resName.ifEmpty { "#$resId" }
                                        // Navigates through the page's env.host, not the panel's
                                        // session.
                                        card.addView(NotificationUi.createClickableLabel(ui, "$modelLabel: $name", { env.host.navigateTo(RecordPage(resId, 0, model)) }))
                                    }
                                    body.addView(card)
                                }
                            }
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                }
                // The meetings and tasks tabs are drawn by their panels, which receive the body
                // and data that may be null.
                PlanTab.MEETINGS -> meetingsTab!!.render(body, data)
                PlanTab.TASKS -> tasksTab!!.c(body, data)
                PlanTab.GOOGLE -> {
                    val google = googleTab!!
                    val dp48: Number = 48
                    val session = google.env
                    val ui = session.queue
                    val host = session.host
                    // Only the view half of the pair is used; the picked index is passed to
                    // LambdaDispatcher with the panel.
                    val modes = ui.createList(listOf("Google Calendar", "Google Tasks"), google.viewMode.ordinal) { index ->
                        LambdaDispatcher(9, google)(index)
                    }.first
                    val ctx = host.context
                    val prefs = ctx.applicationContext.getSharedPreferences("wpg_google", Context.MODE_PRIVATE)
                    // The stored account email is shown only when it is not blank. A missing value
                    // reads as an empty string.
                    val email = prefs.getString("account_email", "") ?: ""
                    if (!email.isBlank()) body.addView(ui.createText("Google account: $email", 12f, DesignSettings.themeColors.muted, false))
                    body.addView(modes)
                    // Ordinal 0 draws the phone calendar view and ordinal 1 draws the task list
                    // view.
                    when (google.viewMode.ordinal) {
                        0 -> {
                            val dp4: Number = 4
                            val calCtx = host.context
                            val status = google.calendarStatus
                            // A null status means no check has finished since onShow cleared it.
                            // The calendarChecking flag stops further renders from launching
                            // another check while it is set, and a waiting line is shown
                            // meanwhile.
                            if (status == null) {
                                if (!google.calendarChecking) {
                                    google.calendarChecking = true
                                    val checkCtx = host.context
                                    host.scope.launch { google.checkCalendar(checkCtx) }
                                }
                                body.addView(ui.createText("Checking the phone's calendar\u2026", 13f, DesignSettings.themeColors.muted, false))
                                return@tabs
                            }
                            val actions = status.actions
                            val target = status.calendar
                            val calPrefs = calCtx.applicationContext.getSharedPreferences("wpg_google", Context.MODE_PRIVATE)
                            val account = calPrefs.getString("account_email", "") ?: ""
                            // The account check runs only when a target calendar exists. Without
                            // one, mismatch stays null.
                            val mismatch = if (target != null) GoogleTasksHelper.calendarAccountProblem(account, target.accountName, target.isGoogle) else null
                            if (mismatch != null) body.addView(ui.createTag(DesignSettings.themeColors.error, mismatch))
                            // The panel uses the ok colour only when the status is usable and no
                            // account mismatch was found; otherwise it uses the warning colour.
                            val panel = ui.createPaddedLayout(
                                if (status.isUsable && mismatch == null) DesignSettings.themeColors.ok else DesignSettings.themeColors.warning)
                            panel.addView(ui.createText(status.headline, 15f, DesignSettings.themeColors.text, true))
                            val detail = ui.createText(status.detail, 13f, DesignSettings.themeColors.muted, false)
                            // The 4dp top gap is converted to pixels with the device's display
                            // metrics.
                            detail.setPadding(0,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp4.toFloat(), calCtx.resources.displayMetrics).toInt(),
                                0, 0)
                            panel.addView(detail)
                            val actionRow = LinearLayout(calCtx)
                            actionRow.orientation = LinearLayout.HORIZONTAL
                            for (action in actions) {
                                // The last action is drawn as the primary button only while the
                                // calendar is unusable.
                                val primary = action == actions.last() && !status.isUsable
                                actionRow.addView(ui.createButton(action.label, { google.runAction(action, status, calCtx) }, primary))
                            }
                            // The scroll wrapper is added only when there is at least one action,
                            // so an empty row takes no space.
                            if (actions.isNotEmpty()) {
                                val actionScroll = HorizontalScrollView(calCtx)
                                actionScroll.isHorizontalScrollBarEnabled = false
                                actionScroll.addView(actionRow)
                                panel.addView(actionScroll)
                            }
                            val calendarError = google.calendarError
                            if (calendarError != null) panel.addView(ui.createTag(DesignSettings.themeColors.warning, calendarError))
                            body.addView(panel)
                            // Only writable calendars are offered. The picker shows for two or
                            // more, or for exactly one while the status is unusable. For example,
                            // a single writable calendar with a usable status shows no picker.
                            val writable = google.calendars.filter { it.isWritable }
                            val choices = CalendarResolver.sortCalendars(writable)
                            if (choices.size > 1 || choices.size == 1 && !status.isUsable) {
                                body.addView(ui.createCountLabel(null, "Add events to"))
                                for (calendar in choices) {
                                    // A calendar is marked selected when its id equals the
                                    // target's id; with no target, none is marked.
                                    val selected = target != null && target.id == calendar.id
                                    val row = ui.createHorizontalLayout()
                                    row.setPadding(0, ViewFactory.dp(calCtx, dp4), 0, ViewFactory.dp(calCtx, dp4))
                                    val mark = if (selected) "\u25cf " else "\u25cb "
                                    val owner = calendar.accountName
                                    val name = calendar.displayName
                                    val text = StringBuilder()
                                    // For example, name "Team" with owner "Shared" gives "Team
                                    // (Shared) - " then the account label, then " - " and each
                                    // issue tag. A blank name falls back to "Calendar" and the id.
                                    // The owner is left out when blank or equal to the name.
                                    text.append(if (name.isBlank()) "Calendar ${calendar.id}" else name)
                                    if (!owner.isBlank() && owner != name) {
                                        text.append(" (")
                                        text.append(owner)
                                        text.append(')')
                                    }
                                    text.append(" - ")
                                    text.append(calendar.accountLabel)
                                    for (tag in CalendarResolver.describeIssues(calendar)) {
                                        text.append(" - ")
                                        text.append(tag)
                                    }
                                    val chip = ViewFactory.createLinkLabel(calCtx, mark + text.toString(), selected) {
                                        google.chooseCalendar(account, calendar)
                                    }
                                    // Every calendar chip is at least 48dp tall, whatever its
                                    // text.
                                    chip.minHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp48.toFloat(),
                                        calCtx.resources.displayMetrics).toInt()
                                    row.addView(chip)
                                    body.addView(row)
                                }
                            }
                            val calendarNote = google.calendarNote
                            if (calendarNote != null) body.addView(ui.createText(calendarNote, 13f, DesignSettings.themeColors.muted, false))
                            body.addView(NotificationUi.createClickableLabel(ui, "Open the full Calendar check", { google.openCalendarCheck() }))
                            // The test-event button appears only when the status is usable, a
                            // target exists and there is no account mismatch.
                            if (status.isUsable && target != null && mismatch == null) {
                                body.addView(ui.createButton("Check that it works (adds and removes a test event)",
                                    { google.runTestEvent(status) }, false))
                            }
                            body.addView(ui.createCountLabel(null, "Odoo's own Google Calendar sync"))
                            val sync = google.odooSync
                            // This uses the same pattern as the calendar check: a missing result
                            // launches one load, guarded by odooSyncLoading, and shows a waiting
                            // line.
                            if (sync == null) {
                                if (!google.odooSyncLoading) {
                                    google.odooSyncLoading = true
                                    host.scope.launch { google.loadOdooSync() }
                                }
                                body.addView(ui.createText("Reading from Odoo\u2026", 12f, DesignSettings.themeColors.muted, false))
                            } else {
                                // The tag shows sync.key and uses the ok colour only for the
                                // ACTIVE kind.
                                body.addView(ui.createTag(
                                    if (sync.kind == SyncErrorKind.ACTIVE) DesignSettings.themeColors.ok else DesignSettings.themeColors.surface,
                                    sync.key))
                            }
                            val phoneCopy = Switch(calCtx)
                            phoneCopy.text = "Offer \"Add to my phone calendar\" for every new meeting"
                            phoneCopy.setTextColor(DesignSettings.themeColors.text)
                            // The switch starts from the stored preference, which defaults to off.
                            // Changes go to google.setPhoneCopyDefault and are not saved here.
                            phoneCopy.isChecked = AiSettings.sp.getBoolean("phone_copy_default", false)
                            phoneCopy.setOnCheckedChangeListener { _, checked -> google.setPhoneCopyDefault(checked) }
                            body.addView(phoneCopy)
                            body.addView(ui.createText("Meetings are always saved in Odoo first. The phone copy is a second, linked event; deleting the meeting from the app removes both.",
                                12f, DesignSettings.themeColors.muted, false))
                        }
                        1 -> {
                            val gap: Number = 6
                            val tasksCtx = host.context
                            val snapshot = google.account
                            // A missing snapshot starts one load while google.loading is unset.
                            // The job is kept in loadJob so onHide can cancel it.
                            if (snapshot == null) {
                                if (!google.loading) {
                                    google.loading = true
                                    google.loadJob = host.scope.launch { GoogleSyncJob(google).invokeSuspend() }
                                }
                                // The connected flag picks the waiting text. When not connected,
                                // the connect section is also added under it.
                                body.addView(ui.createText(
                                    if (PrefStore(tasksCtx, 1).prefs.getBoolean("connected", false))
                                        "Loading your Google Tasks\u2026" else "Checking Google Tasks\u2026", 13f, DesignSettings.themeColors.muted, false))
                                if (!PrefStore(tasksCtx, 1).prefs.getBoolean("connected", false)) {
                                    google.addConnectSection(body, null)
                                }
                                return@tabs
                            }
                            val open = snapshot.open
                            val completed = snapshot.completed
                            val lists = snapshot.lists
                            val problem = snapshot.error
                            // When an error is present, not-connected, or no lists without the
                            // connected flag, switches to the connect section; other errors show a
                            // tag and keep drawing.
                            if (problem != null) {
                                val message = problem.message
                                val kind = problem.kind
                                // problem.kind is the error kind and problem.message is the
                                // message. Either not-connected, or no lists with no connected
                                // flag, leads to the connect screen instead of the list.
                                if (kind == GoogleErrorKind.NOT_CONNECTED
                                    || lists.isEmpty() && !PrefStore(tasksCtx, 1).prefs.getBoolean("connected", false)) {
                                    google.addConnectSection(body, message)
                                    return@tabs
                                }
                                // The suffix tells the user that a stale snapshot still shows the
                                // last list.
                                val text = message + (if (snapshot.stale) " Showing the last list." else "")
                                // Offline errors use the warning colour; every other kind uses the
                                // error colour.
                                body.addView(ui.createTag(
                                    if (kind == GoogleErrorKind.OFFLINE) DesignSettings.themeColors.warning else DesignSettings.themeColors.error,
                                    text))
                                if (kind == GoogleErrorKind.NOT_SET_UP) {
                                    val help = ui.createPaddedLayout(DesignSettings.themeColors.panel)
                                    help.addView(ui.createText("Google only lets an app read your tasks after you allow it once. For a personal app like this one Google asks the owner to create a free \"OAuth client\" for the app in Google Cloud (about 15 minutes, steps in docs/GOOGLE_TASKS_SETUP.md). Until that is done, tapping Connect will show \"not set up for this app yet\" - that is expected, not a fault of your phone.",
                                        12f, DesignSettings.themeColors.muted, false))
                                    body.addView(help)
                                }
                                // Drawing stops only when there are neither lists nor open tasks;
                                // otherwise the last known list is still shown under the error.
                                if (lists.isEmpty() && open.isEmpty()) return@tabs
                            }
                            val tasksMessage = google.tasksMessage
                            if (tasksMessage != null) body.addView(ui.createTag(DesignSettings.themeColors.ok, tasksMessage))
                            // Two or more lists get selectable chips, and the chip whose id
                            // matches the snapshot's listId is selected. A single list, or none,
                            // just shows the list title.
                            if (lists.size > 1) {
                                val chips = lists.map { list ->
                                    val name = list.title.ifEmpty { "List" }
                                    val selected = list.id == snapshot.listId
                                    val chip = ViewFactory.createLinkLabel(tasksCtx, name, selected) { google.selectList(list) }
                                    (chip.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = ViewFactory.dp(tasksCtx, gap)
                                    chip.minHeight = ViewFactory.dp(tasksCtx, dp48)
                                    chip
                                }
                                body.addView(ui.createScrollRow(*chips.toTypedArray()))
                            } else {
                                body.addView(ui.createCountLabel(null, snapshot.listTitle))
                            }
                            val form = ui.createPaddedLayout(DesignSettings.themeColors.surface)
                            val formCtx = ui.context
                            val titleInput = ViewFactory.createEditText(formCtx, "New task", 1, 1)
                            // The inputs are rebuilt on every render, so their text comes from the
                            // panel's drafts, and each edit is written back. Without that, any
                            // redraw would wipe what the user had typed.
                            titleInput.setText(google.draftTitle)
                            val dueInput = ViewFactory.createEditText(formCtx, "Due YYYY-MM-DD (optional)", 4, 1)
                            dueInput.setText(google.draftDue)
                            titleInput.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                                override fun afterTextChanged(s: Editable?) {
                                    google.draftTitle = s.toString()
                                }
                            })
                            dueInput.addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                                override fun afterTextChanged(s: Editable?) {
                                    google.draftDue = s.toString()
                                }
                            })
                            form.addView(titleInput)
                            form.addView(dueInput)
                            val quick = LinearLayout(tasksCtx)
                            quick.orientation = LinearLayout.HORIZONTAL
                            // The chips pass the keys "today", "tomorrow" and an empty key for no
                            // date, together with the due input, to setQuickDue.
                            for ((label, key) in listOf("Today" to "today", "Tomorrow" to "tomorrow", "No date" to "")) {
                                val chip = ViewFactory.createLinkLabel(tasksCtx, label, false) { google.setQuickDue(dueInput, key) }
                                (chip.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = ViewFactory.dp(tasksCtx, gap)
                                chip.minHeight = ViewFactory.dp(tasksCtx, dp48)
                                quick.addView(chip)
                            }
                            val quickScroll = HorizontalScrollView(tasksCtx)
                            quickScroll.isHorizontalScrollBarEnabled = false
                            quickScroll.addView(quick)
                            form.addView(quickScroll)
                            // addTask receives the input views themselves, not the draft strings.
                            form.addView(ui.createButton("Add task", { google.addTask(titleInput, dueInput) }, true))
                            body.addView(form)
                            // The empty-list header appears only when there are neither open nor
                            // completed tasks.
                            if (open.isEmpty() && completed.isEmpty()) {
                                body.addView(ui.createHeader("No tasks in " + snapshot.listTitle,
                                    "Add one above. It appears in the Google Tasks app and in Gmail's side panel."))
                            }
                            for (task in open) body.addView(google.buildTaskRow(task, false))
                            // The toggle label shows the completed count, such as "Show completed
                            // (3)". The rows and the delete-all link appear only while showDone is
                            // set.
                            if (completed.isNotEmpty()) {
                                body.addView(NotificationUi.createClickableLabel(ui, (if (google.showDone) "Hide " else "Show ") + "completed (" + completed.size + ")",
                                    { google.toggleDone() }))
                                if (google.showDone) {
                                    for (task in completed) body.addView(google.buildTaskRow(task, true))
                                    body.addView(NotificationUi.createClickableLabel(ui, "Delete all completed tasks", { google.deleteCompleted() }))
                                }
                            }
                            body.addView(NotificationUi.createClickableLabel(ui, "Open in Google Tasks", { google.openTasksApp() }))
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
        }
        // The loading placeholder shows only with no data, no error message and a tab other than
        // Google, since the Google tab draws its own waiting states.
        if (data == null && tab != PlanTab.GOOGLE && env.lastMessage == null) {
            body.addView(env.queue.createHeader("Loading your plan…", "Activities, meetings and tasks from Odoo appear here."))
        }
        // The flag is set before the fade starts, so later renders draw without animating.
        if (animate) {
            animated = true
            Animations.animateIn(body, 0L)
        }
    }

    /**
     * Creates a new session on every call, then lays out the header, the optional company picker,
     * the tab control, the description line, the banner and the pull-to-refresh body. It then
     * creates the tab panels and draws any cached plan for this connection before starting a
     * normal load.
     */
    override fun build(host: Navigator): View = run {
        val ctx = host.context
        val repo = PlanUtils.getRepository(ctx)
        env = OdooSession(host, repo, connKey)
        val ds = env.queue
        val moduleTab = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        moduleTab.setBackgroundColor(DesignSettings.themeColors.background)
        val trailing = listOf(
            IconButtons.iconButton(ctx, R.drawable.ic_refresh, "Refresh") { loadPlan(true) },
            IconButtons.createIconButton(ctx, R.drawable.ic_plus, "Add an activity, meeting or task",
                DesignSettings.getThemeColorsFor(ctx).text) { MenuActions(this, 6)() }
        )
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the header spans the full width at its
        // natural height.
        moduleTab.addView(HeaderBar(ctx, title, { host.back() }, trailing), LinearLayout.LayoutParams(-1, -2))
        CompanyFilters.create(ctx)?.let { pick ->
            moduleTab.addView(pick, LinearLayout.LayoutParams(-2, -2).apply {
                setMargins(ViewFactory.dp(ctx, 12), ViewFactory.dp(ctx, 8), ViewFactory.dp(ctx, 12), 0)
            })
        }

        // The selected index arrives untyped and is cast to Int. Tapping the tab that is already
        // current neither redraws nor changes the description.
        val seg = ds.createList(PlanTab.values().map { it.label }, tab.ordinal) { which ->
            val chosen = PlanTab.values()[which as Int]
            if (chosen != tab) {
                tab = chosen
                headerText?.text = tab.description
                renderPlan()
            }
        }
        // setTab must be bound before any renderPlan call, because renderPlan calls it on every
        // render.
        setTab = seg.second::invoke
        moduleTab.addView(seg.first, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(ViewFactory.dp(ctx, 12), ViewFactory.dp(ctx, 8), ViewFactory.dp(ctx, 12), ViewFactory.dp(ctx, 4))
        })
        ViewFactory.createText(ctx, tab.description, 12f, DesignSettings.themeColors.textMuted).apply {
            setPadding(ViewFactory.dp(ctx, 14), 0, ViewFactory.dp(ctx, 14), ViewFactory.dp(ctx, 2))
        }
            .also { headerText = it; moduleTab.addView(it) }
        banner = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ViewFactory.dp(ctx, 12), 0, ViewFactory.dp(ctx, 12), 0)
        }
        moduleTab.addView(banner)
        // A height of 0 with weight 1 makes the pull layout fill whatever height the views above
        // leave.
        pull = PullRefreshLayout(ctx)
        val pull2: PullRefreshLayout = pull
        pull2.onRefresh = { loadPlan(true) }
        pull2.content.setPadding(ViewFactory.dp(ctx, 12), ViewFactory.dp(ctx, 4), ViewFactory.dp(ctx, 12), ViewFactory.dp(ctx, 24))
        body = pull2.content
        moduleTab.addView(pull, LinearLayout.LayoutParams(-1, 0, 1f))

        // All four panels share the same new env, so the page and panels read the same session
        // state.
        activitiesTab = ActivityListBuilder(env)
        meetingsTab = MeetingPanel(env)
        tasksTab = p_2(env)
        googleTab = TaskPanel(env)
        env.poller = MenuActions(this, 8)
        // built is set before the cache is read, so the renderPlan call below actually draws.
        built = true
        // The cache holds a pair of connection key and plan, and the plan is used only when the
        // key matches the current connection. Reused data is marked stale, so the banner shows its
        // age and a retry link.
        val saved = env.odooModel.api.cached as Pair<*, *>?
        val key = connKey()
        val cached = saved?.takeIf { it.first == key }?.second as AgendaData?
        if (cached != null) {
            env.session = cached
            env.timestamp = AgendaData.buildInfo(cached)
            env.stale = true
        }
        renderPlan()
        // With no cache, saved data is restored in the background, and the page redraws only if
        // restoreSaved returns true.
        if (cached == null) env.host.scope.launch { if (env.restoreSaved()) renderPlan() }
        // Always runs, even after drawing cached data. It passes force as false and shows the
        // spinner until the load reports back.
        loadPlan(false)
        moduleTab
    }

    /**
     * Only the Google Tasks load job is cancelled here; the calendar and sync loads launched by
     * renderPlan are left running.
     */
    override fun onHide() {
        googleTab?.loadJob?.cancel()
    }

    /**
     * Forces the calendar status and Google Tasks to be read again on each return. A change made
     * since the last load (ActivityCounter moved on) triggers a forced reload; otherwise the page
     * just re-renders.
     */
    override fun onShow() {
        // Before build has run there are no views or panels to update.
        if (!built) return
        googleTab?.let {
            it.calendarStatus = null
            it.account = null
            it.odooSync = it.odooSync
        }

        // The counter is compared with the value recorded at the last load. Any difference forces
        // a reload; otherwise the page just redraws and the cleared Google results start new
        // checks.
        if (loadedAt != ActivityCounter.count) loadPlan(true) else renderPlan()
    }

    companion object {
        /**
         * Any exception, a missing session or disabled settings gives ACTIVITIES. Only the first
         * saved tab name is read, and only "meetings" and "tasks" map to other tabs, so any other
         * value also opens Activities.
         */
        private fun initialTab(): PlanTab = runCatching {
            AppState.session?.takeIf { it.settings().enabled }?.preferences()?.planTabs?.firstOrNull()
        }.getOrNull().let {
            when (it) {
                "meetings" -> PlanTab.MEETINGS
                "tasks" -> PlanTab.TASKS
                else -> PlanTab.ACTIVITIES
            }
        }

        /**
         * Adds one tappable card to host, with an icon, a title and a secondary line. The icon
         * depends on the exact title: "Follow-up" gives the activity icon, "Meeting" the calendar
         * icon and anything else the task icon.
         */
        fun addRow(ctx: Context, ui: NotificationUi, host: LinearLayout, title: String, added: String, onClick: () -> Unit) {
            val colors = DesignSettings.themeColors
            val card = ViewFactory.createPaddedLayout(ctx, colors.background, 10)
            val row = ui.createHorizontalLayout()
            row.addView(ThemedViews.createIconView(26, ctx, if (title == "Follow-up") "activity" else if (title == "Meeting") "calendar" else "task"))
            val column = ui.createVerticalLayout()
            column.addView(ui.createText(title, 15f, colors.text, true))
            column.addView(ui.createText(added, 12f, DesignSettings.themeColors.muted, false))
            row.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
            card.addView(row)
            // The whole card is the tap target. Its content description repeats the title for
            // accessibility.
            card.isClickable = true
            card.setOnClickListener { onClick() }
            card.contentDescription = title
            // Each card spans the full width with an 8dp top margin, so repeated calls stack cards
            // with even gaps.
            card.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ViewFactory.dp(ctx, 8) }
            host.addView(card)
        }
    }
}
