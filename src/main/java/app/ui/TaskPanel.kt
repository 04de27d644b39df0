package app.ui

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.EditText
import android.widget.LinearLayout
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarFix
import app.calendar.CalendarInfo2
import app.calendar.CalendarQuery
import app.calendar.CalendarResolver
import app.calendar.EventData
import app.calendar.PermissionState
import app.calendar.ResolutionAction
import app.form.PrefStore
import app.tasks2.GTaskList
import app.tasks2.GoogleTaskBody
import app.tasks2.GoogleTasksHelper
import app.util.AiSettings
import calendar.sync.CalendarStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.TimeZone
import app.activity3.RecordReference
import app.calendar.CalendarAccessStatus
import app.tasks2.GTask
import app.tasks2.TaskListSnapshot
import app.tasks2.TasksGateway
import app.tasks2.TasksRepository
import app.ui2.NotificationUi
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.ChipButton
import app.util.IconButtons
import app.util.designSettings
import com.synoria.capture.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The Google Tasks panel: the connect card, the Odoo-task alternative and one row per task.
 */
internal class TaskPanel(@JvmField val env: OdooSession) {
    var calendarStatus: CalendarAccessStatus? = null
    var calendarChecking = false
    var odooSync: RecordReference? = null
    var loading = false
    private var pageToken: String? = null

    /** The last sync failure. */
    private var lastError: String? = null
    var account: TaskListSnapshot? = null
    var odooSyncLoading = false
    var loadJob: Job? = null
    var showDone = false

    /** Whether the explanation of the one-time Google Cloud setup is expanded. */
    private var showSetupHelp = false
    private var listId: String? = null

    var viewMode = ViewMode.CALENDAR

    /** The meeting settings (the phone-copy default) that the panel's switch writes. */
    val owner = app.activity3.ConnectionState()
    private var tasks: List<GTask> = emptyList()
    /**
     * Lazy so the repository and its Google Tasks gateway (prefs and client) are only made on the
     * first Google Tasks call.
     */
    private val taskLoader = lazy { TasksRepository(TasksGateway(env.host.context)) }

    /** Id of the task whose delete is waiting for confirmation. */
    private var searchText: String = ""
    var draftTitle: String = ""
    var draftDue: String = ""

    fun taskService(): TasksRepository = taskLoader.value

    /** Adds a typed task to the shown list (ActionRunnable2 20). */
    fun creator(): TaskCreator = TaskCreator(this)

    /** A calendar picked for new events and not yet kept. */
    var pendingCalendar: CalendarInfo2? = null

    /** Runs a Google Tasks call on the host's scope. */
    fun runTask(action: suspend () -> Unit) {
        // Each call replaces the stored job; earlier jobs keep running and are not cancelled here.
        loadJob = env.host.scope.launch { action() }
    }

    /** One task row: tick toggles completion, the cross asks to delete. */
    fun buildTaskRow(
        task: GTask,
        done: Boolean,
    ): LinearLayout {
        val ui: NotificationUi = env.queue
        val shadow = env.host.context
        val taskRow =
            ui
                .createPaddedLayout(env.host.context.designSettings().cardColor)
                .apply {
                    addView(
                        ui.createHorizontalLayout().apply {
                            val check =
                                IconButtons.createCompactIconButton(
                                    shadow,
                                    R.drawable.ic_check,
                                    if (done) "Completed. Tap to reopen" else "Tap to complete",
                                ) {
                                    runTask { setCompleted(task, !done) }
                                }
                            // Open tasks show a faded tick (0.55), done tasks a full one.
                            check.alpha = if (done) 1f else 0.55f
                            addView(check)
                            addView(
                                ui.createVerticalLayout().apply {
                                    addView(
                                        ui.createText(
                                            task.title.ifEmpty { "(no title)" },
                                            15f,
                                            if (done) env.host.context.designSettings().mutedTextColor else env.host.context.designSettings().textColor,
                                            bold = !done,
                                        ),
                                    )
                                    // The first ten characters, the yyyy-MM-dd part of the due
                                    // value; a blank or unparsable value yields no date label.
                                    val when_ = task.due?.take(10)
                                    val today = java.time.LocalDate.now()
                                    val date =
                                        try {
                                            if (when_ != null && !when_.isBlank()) {
                                                LocalDate.parse(when_.trim())
                                            } else {
                                                null
                                            }
                                        } catch (e: DateTimeParseException) {
                                            null
                                        }
                                    val relative =
                                        when (date) {
                                            null -> ""
                                            today -> "Today"
                                            // Dates beyond tomorrow show day and short English
                                            // month; past dates show days overdue, e.g. three days
                                            // back gives "Overdue 3 d".
                                            today.plusDays(1) -> "Tomorrow"
                                            else -> {
                                                val n =
                                                    ChronoUnit.DAYS.between(today, date).toInt()
                                                if (n < 0) "Overdue " + -n + " d" else date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH))
                                            }
                                        }
                                    // Hide the OQC marker and the capture footer from the notes preview.
                                    val notes =
                                        task.notes
                                            .replace(Regex("\\n*\\[OQC-GT:[^\\]]*]"), "")
                                            .replace(Regex("\\n*Captured with Odoo Quick Capture[^\\n]*(\\nOdoo: \\S+)?"), "")
                                    // The caption joins the date label and the first notes line,
                                    // cut to 80 characters, with " · ", dropping empty parts, e.g.
                                    // "Today · Call back".
                                    if (relative.isNotEmpty() || notes.isNotEmpty()) {
                                        val context =
                                            listOf(
                                                relative,
                                                notes.lineSequence().firstOrNull().orEmpty().take(80),
                                            ).filter(String::isNotEmpty)
                                                .joinToString(" · ")
                                        addView(ui.createCaption(context, 12f))
                                    }
                                },
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                            )
                            // Two-step delete: the first tap on the cross stores the task id in
                            // searchText, and that row then shows the "Delete?" chip, which
                            // performs the delete.
                            if (searchText == task.id) {
                                addView(
                                    ChipButton(
                                        shadow,
                                        ButtonKind.Destructive,
                                        "Delete?",
                                        null,
                                        ButtonSize.COMPACT,
                                    ) {
                                        runTask { deleteTask(task) }
                                    },
                                )
                            } else {
                                addView(
                                    IconButtons.createCompactIconButton(
                                        shadow,
                                        R.drawable.ic_close,
                                        "Delete task",
                                    ) {
                                        searchText = task.id
                                        // Redraws so the chosen row switches from the cross to the
                                        // confirming chip.
                                        env.poller?.run()
                                    },
                                )
                            }
                        },
                    )
                }
        return taskRow
    }

    /** The connect card, with the optional explanation of the one-time setup, followed by the card for creating
     *  the task in Odoo instead. */
    fun addConnectSection(
        root: LinearLayout,
        lastError: String?,
    ) {
        val ui: NotificationUi = env.queue
        val shadow = env.host.context
        ui
            .createPaddedLayout(env.host.context.designSettings().accentCardColor)
            .apply {
                addView(ui.createText("Connect Google Tasks", 17f, env.host.context.designSettings().textColor, bold = true))
                addView(
                    ui
                        .createCaption(
                            "Your Google Tasks (the list in the Google Tasks app and in Gmail's side panel) shown here, so " +
                                "you can add, tick off and delete them next to your Odoo work.",
                            13f,
                        ).apply {
                            setPadding(0, AssistantUi.dpToPx(shadow, 6), 0, 0)
                        },
                )
                // The last sync failure is shown inside the connect card, above the Connect
                // button.
                lastError?.let {
                    addView(ui.createTag(env.host.context.designSettings().errorColor, it))
                }
                addView(
                    ui.createButton("Connect Google Tasks", ActionTask2(shadow, 14, this@TaskPanel), true),
                )
                addView(
                    NotificationUi.createClickableLabel(
                        ui,
                        if (showSetupHelp) "Hide why this needs a one-time setup" else "Why is a one-time setup needed?",
                    ) {
                        // Only flips the flag; the explanation appears or disappears on the redraw
                        // that follows.
                        showSetupHelp = !showSetupHelp
                        env.poller?.run()
                    },
                )
                if (showSetupHelp) {
                    addView(
                        ui.createCaption(
                            "Google only lets an app read your tasks after you allow it once. For a personal app like " +
                                "this one Google asks the owner to create a free \"OAuth client\" for the app in " +
                                "Google Cloud (about 15 minutes, steps in docs/GOOGLE_TASKS_SETUP.md). Until that is " +
                                "done, tapping Connect will show \"not set up for this app yet\" - that is expected, " +
                                "not a fault of your phone.",
                            12f,
                        ),
                    )
                    addView(
                        ui
                            .createCaption(
                                "The app asks only for permission to manage your tasks, keeps no password, and talks only to Google.",
                                12f,
                            ).apply {
                                setPadding(0, AssistantUi.dpToPx(shadow, 6), 0, 0)
                            },
                    )
                }
                // The card is added to root after its children, so the connect card always comes
                // before the Odoo alternative.
                root.addView(this)
            }
        // Odoo's own tasks as the alternative that needs no Google setup.
        ui
            .createPaddedLayout(env.host.context.designSettings().cardColor)
            .apply {
                addView(ui.createText("Create the task in Odoo instead", 15f, env.host.context.designSettings().textColor, bold = true))
                addView(
                    ui.createCaption(
                        "Odoo has its own tasks (Project app). They work today without any Google setup and appear in this " +
                            "Plan under Tasks.",
                        12f,
                    ),
                )
                // Offered next to the connect card so a task can still be made without Google set
                // up.
                addView(
                    ui.createButton("New Odoo task", { env.openOdooTask() }, false),
                )
                root.addView(this)
            }
    }

    /** The phone's calendars from the last check. */
    var calendars: List<CalendarInfo2> = emptyList()

    /** The written steps of a calendar fix that could not be opened, or a failed check. */
    var calendarError: String? = null

    /** The outcome of the last calendar choice or test event. */
    var calendarNote: String? = null

    /** The last Google Tasks change that went through, or why one did not. */
    var tasksMessage: String? = null

    /** Reads the phone's calendars and the verdict for the chosen one, then redraws. */
    suspend fun checkCalendar(ctx: Context) {
        val result = withContext(Dispatchers.IO) {
            runCatching { CalendarAccessChecker.loadState(ctx, true, AiSettings.sp.getLong("calendarId", -1L)) }
        }
        calendarChecking = false
        // A failed check is judged as a calendar that cannot be read, so the tab does not wait forever.
        val query = result.getOrElse {
            calendarError = "The calendar check failed: ${it::class.java.simpleName}."
            CalendarQuery(false, emptyList(), -1L, 0, false, false, false, PermissionState.NO_ANSWER, 0)
        }
        calendars = query.calendars
        calendarStatus = CalendarResolver.evaluate(query)
        env.poller?.run()
    }

    /** Opens the fix for [action]; when there is nothing to open, its written steps are shown. */
    fun runAction(action: ResolutionAction, status: CalendarAccessStatus, ctx: Context) {
        val fix = when (action) {
            ResolutionAction.OPEN_SYNC_SETTINGS -> CalendarFix.TURN_ON_SYNC
            ResolutionAction.MAKE_VISIBLE -> CalendarFix.SHOW_CALENDAR
            ResolutionAction.USE_CALENDAR_APP -> CalendarFix.OPEN_CALENDAR_APP
            else -> CalendarFix.valueOf(action.name)
        }
        calendarError = if (CalendarAccessChecker.openFix(ctx, fix)) null else CalendarAccessChecker.fixInstructions(fix)
        env.poller?.run()
    }

    /** Keeps [calendar] for new events and checks again; a Google account other than [account] is noted. */
    fun chooseCalendar(account: String, calendar: CalendarInfo2) {
        AiSettings.sp.edit().putLong("calendarId", calendar.id).apply()
        calendarNote = GoogleTasksHelper.calendarAccountProblem(account, calendar.accountName, calendar.isGoogle)
        calendarStatus = null
        env.poller?.run()
    }

    fun openCalendarCheck() {
        env.host.navigateTo(CalendarCheckScreen())
    }

    /** Adds a 15-minute test event an hour from now to the chosen calendar and removes it again. */
    fun runTestEvent(status: CalendarAccessStatus) {
        val calendar = status.calendar ?: return
        val ctx = env.host.context
        env.host.scope.launch {
            calendarNote = withContext(Dispatchers.IO) {
                runCatching {
                    val start = System.currentTimeMillis() + 3_600_000L
                    val id = CalendarStore(ctx, 1).insertEvent(EventData(calendar.id, "Test event (safe to delete)", start,
                        start + 900_000L, TimeZone.getDefault().id, false, "", "", emptyList(), emptyList(), ""))
                    ctx.contentResolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
                    "It works: a test event was added to ${calendar.displayName} and removed again."
                }.getOrElse { "The test event could not be added: " + (it.message ?: it::class.java.simpleName) }
            }
            env.poller?.run()
        }
    }

    /** Reads whether Odoo itself syncs the meetings to Google, then redraws. */
    suspend fun loadOdooSync() = MeetingSyncCheckJob(this).invokeSuspend()

    /** Whether new meetings offer a copy in the phone calendar (off when Odoo already syncs them). */
    fun setPhoneCopyDefault(checked: Boolean) {
        AiSettings.sp.edit().putBoolean("phone_copy_default", checked).apply()
    }

    /** Shows [list] and keeps it as the chosen list. */
    fun selectList(list: GTaskList) {
        taskService().listId = list.id
        PrefStore(env.host.context, 1).putString("list_id", list.id)
        account = null
        env.poller?.run()
    }

    /** Puts today's or tomorrow's date into [dueInput], or clears it for an empty [key]. */
    fun setQuickDue(dueInput: EditText, key: String) {
        val today = LocalDate.now()
        dueInput.setText(when (key) {
            "today" -> today.toString()
            "tomorrow" -> today.plusDays(1).toString()
            else -> ""
        })
    }

    /** Adds the typed task to the shown list; a due date that cannot be read is reported instead. */
    fun addTask(titleInput: EditText, dueInput: EditText) {
        val title = titleInput.text.toString().trim()
        val dueText = dueInput.text.toString()
        if (title.isEmpty()) {
            tasksMessage = "Type the task first."
            env.poller?.run()
            return
        }
        val due = taskService().parseDueDate(dueText)
        if (due == null && dueText.isNotBlank()) {
            tasksMessage = "Use the date format YYYY-MM-DD, or leave it empty."
            env.poller?.run()
            return
        }
        val ctx = env.host.context
        val listId = account?.listId ?: taskService().listId
        runTask {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    GoogleTasksHelper.createClient(ctx).createTask(listId,
                        GoogleTaskBody(title, null, due?.let { it.toString() + "T00:00:00.000Z" }))
                }
            }
            result.onSuccess {
                tasksMessage = "Added \u201c$title\u201d."
                draftTitle = ""
                draftDue = ""
                account = null
            }.onFailure { tasksMessage = it.message ?: "Google Tasks failed." }
            env.poller?.run()
        }
    }

    /** Runs [action] (a Google Tasks call) on the IO dispatcher. */
    fun submit(action: () -> Any?) = runTask { withContext(Dispatchers.IO) { action() } }

    /** A Google Tasks call on the shown list ([TasksCall]). */
    fun tasksClient(): TasksCall = TasksCall(this)

    /** Ticks [task] off, or opens it again, then reloads the list. */
    suspend fun setCompleted(task: GTask, done: Boolean) {
        val ctx = env.host.context
        val listId = account?.listId ?: taskService().listId
        withContext(Dispatchers.IO) { runCatching { GoogleTasksHelper.createClient(ctx).setCompleted(listId, task, done) } }
            .onFailure { tasksMessage = it.message ?: "Google Tasks failed." }
        account = null
        env.poller?.run()
    }

    /** Deletes [task] from the shown list, then reloads it. */
    suspend fun deleteTask(task: GTask) {
        val ctx = env.host.context
        val listId = account?.listId ?: taskService().listId
        withContext(Dispatchers.IO) { runCatching { GoogleTasksHelper.createClient(ctx).deleteTask(listId, task.id) } }
            .onFailure { tasksMessage = it.message ?: "Google Tasks failed." }
        searchText = ""
        account = null
        env.poller?.run()
    }

    fun toggleDone() {
        showDone = !showDone
        env.poller?.run()
    }

    /** Deletes every completed task of the shown list. */
    fun deleteCompleted() {
        val snapshot = account ?: return
        val ctx = env.host.context
        runTask {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val client = GoogleTasksHelper.createClient(ctx)
                    for (task in snapshot.completed) client.deleteTask(snapshot.listId, task.id)
                }
            }
            result.onSuccess { tasksMessage = "Deleted ${snapshot.completed.size} completed tasks." }
                .onFailure { tasksMessage = it.message ?: "Google Tasks failed." }
            account = null
            env.poller?.run()
        }
    }

    /** Opens the Google Tasks app, or its web page when the app is not installed. */
    fun openTasksApp() {
        val ctx = env.host.context
        val launch = ctx.packageManager.getLaunchIntentForPackage("com.google.android.apps.tasks")
        if (launch != null) ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        else env.host.openUrl("https://tasks.google.com/")
    }
}
