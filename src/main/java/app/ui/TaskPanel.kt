package app.ui

import android.widget.LinearLayout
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
internal class TaskPanel(val env: OdooSession) {
    private var taskStore: CalendarAccessStatus? = null
    private var signedIn = false
    private var taskList: RecordReference? = null
    var loading = false
    private var pageToken: String? = null

    /** The last sync failure. */
    private var lastError: String? = null
    var account: TaskListSnapshot? = null
    private var syncing = false
    var loadJob: Job? = null
    private var dirty = false

    /** Whether the explanation of the one-time Google Cloud setup is expanded. */
    private var showSetupHelp = false
    private var listId: String? = null

    var viewMode = ViewMode.CALENDAR
    private var tasks: List<GTask> = emptyList()
    /**
     * Lazy so the repository and its Google Tasks gateway (prefs and client) are only made on the
     * first Google Tasks call.
     */
    private val taskLoader = lazy { TasksRepository(TasksGateway(env.host.context)) }

    /** Id of the task whose delete is waiting for confirmation. */
    private var searchText: String = ""
    var draftTitle: String = ""
    private var draftNote: String = ""

    fun taskService(): TasksRepository = taskLoader.value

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
                .createPaddedLayout(designSettings().cardColor)
                .apply {
                    addView(
                        ui.createHorizontalLayout().apply {
                            val check =
                                IconButtons.createCompactIconButton(
                                    shadow,
                                    R.drawable.ic_check,
                                    if (done) "Completed. Tap to reopen" else "Tap to complete",
                                ) { _ ->
                                    runTask { taskService().setCompleted(task, !done) }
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
                                            if (done) designSettings().mutedTextColor else designSettings().textColor,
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
                                    ) { _ ->
                                        runTask { taskService().delete(task) }
                                    },
                                )
                            } else {
                                addView(
                                    IconButtons.createCompactIconButton(
                                        shadow,
                                        R.drawable.ic_close,
                                        "Delete task",
                                    ) { _ ->
                                        searchText = task.id
                                        // Redraws so the chosen row switches from the cross to the
                                        // confirming chip.
                                        env.refresh()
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
            .createPaddedLayout(designSettings().accentCardColor)
            .apply {
                addView(ui.createText("Connect Google Tasks", 17f, designSettings().textColor, bold = true))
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
                    addView(ui.createTag(designSettings().errorColor, it))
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
                        env.refresh()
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
            .createPaddedLayout(designSettings().cardColor)
            .apply {
                addView(ui.createText("Create the task in Odoo instead", 15f, designSettings().textColor, bold = true))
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
}
