/*
 * Builds the Google Tasks section and keeps its inputs in step with a draft form object, settings,
 * which is backed by the tasks gateway. Text watchers and the toggle write edits into settings
 * unless `updating` is set. fillFieldsFromSettings raises that flag while it copies settings back
 * into the inputs. rebuildPanel redraws the body's visibility, the not-connected banner and the
 * list choices from stored preferences. addTask and loadStatus run the gateway call on the IO
 * dispatcher, then pass any SaveResult to showResult, which fills statusContainer.
 */
package app.ui

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import app.assist.state.TaskDraftForm as OverlayPanel
import app.calls.AssistUtils
import app.calls.FlowLayout
import app.tasks2.TasksGateway as OdooHelper
import app.form.PrefStore
import app.media.UiHelpers.dpToPx
import app.tasks2.FailureInfo
import app.tasks2.SaveResult
import app.tasks2.SaveState
import app.tasks2.TaskStatus
import app.ui3.AccentColor
import app.ui3.AlertBanner
import app.ui3.SectionCard
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleSectionView
import app.ui3.Tone
import app.util.BannerViews
import app.util.DesignSettings
import app.util.ScrollLayouts
import com.synoria.capture.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Google Tasks section: the toggle, task fields, list picker and the status of the last add. */
internal class GoogleTasksPanel(
    val context: Context,
    val scope: CoroutineScope
) {
    /**
     * rebuildPanel casts settings.service to the gateway and its payload to PrefStore, so the form
     * must keep being built over this gateway type.
     */
    val settings = OverlayPanel(OdooHelper(context))
    /**
     * While updating is set, the callback ignores the change. Otherwise it stores alsoDefault and
     * rebuilds, so the body's visibility follows the toggle.
     */
    private val tasksToggle = ToggleSectionView(
        context,
        "Also add to Google Tasks", "A task on your Google Tasks list.",
        R.drawable.ic_check, AccentColor.Green, settings.alsoDefault,
        { value -> if (!updating) { settings.alsoDefault = value; rebuildPanel() } }
    )
    val statusContainer = AssistUtils.newVerticalLayout(context, LinearLayout.VERTICAL)
    private val taskListContainer = AssistUtils.newVerticalLayout(context, LinearLayout.VERTICAL)
    private val listSpinner = FlowLayout(context, 8, 1)
    private val titleInput = ThemedViews.createEditTextWithDefaults(context, "Not set")
    private val dueDateInput = ThemedViews.createEditTextWithDefaults(
        context, "YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME
    )
    private val notesInput = ThemedViews.createEditTextWithDefaults(
        context, "Not set", lines = 2
    )

    /**
     * Starts hidden. The polite live region lets accessibility services announce its text when it
     * changes.
     */
    val feedbackText = TextStyles.createStyledText(
        context, "", TextStyle2.Footnote,
        DesignSettings.getThemeColorsFor(context).footnote
    ).apply { visibility = View.GONE; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }

    @JvmField
    var updating = false

    /**
     * Order sets the layout: the connection banner container sits above the task card, and the
     * feedback text sits below it. statusContainer goes on the toggle itself rather than its body,
     * so hiding the body leaves the status visible. rebuildPanel runs last, once every view
     * exists.
     */
    init {
        ViewFactory.setMargins(tasksToggle, context, 12)
        tasksToggle.body.addView(taskListContainer)
        val taskCard = SectionCard(context, null)
        taskCard.addRow(ThemedViews.createLabeledField(context, "Task title", titleInput))
        val dueLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        dueLayout.addView(dueDateInput)
        val chipRow = AssistUtils.newVerticalLayout(context, LinearLayout.HORIZONTAL)
        // Each chip passes its spec ("today", "tomorrow" or "none") to DateOrOpenAction in mode 0.
        // showResult uses the same class in mode 1 with a link.
        for ((chipLabel, chipSpec) in listOf("Today" to "today", "Tomorrow" to "tomorrow", "No date" to "none")) {
            val btn = ThemedViews.createTextAction(
                context, chipLabel,
                DateOrOpenAction(this, chipSpec, 0)
            )
            // -2 is WRAP_CONTENT. Each chip gets a top gap and an end gap converted from dp.
            val lp = LinearLayout.LayoutParams(-2, -2)
            lp.topMargin = dpToPx(context, 1, 4f).toInt()
            lp.marginEnd = dpToPx(context, 1, 8f).toInt()
            chipRow.addView(btn, lp)
        }
        val scrollableChips = ScrollLayouts.wrapHorizontalScroll(context, chipRow)
        dueLayout.addView(scrollableChips)
        taskCard.addRow(ThemedViews.createLabeledField(context, "Due date (optional)", dueLayout))
        taskCard.addRow(ThemedViews.createLabeledField(context, "Notes (optional)", notesInput))
        ViewFactory.setMargins(listSpinner, context, 4)
        taskCard.addRow(ThemedViews.createLabeledField(context, "List", listSpinner))
        ViewFactory.setMargins(taskCard, context, 8)
        tasksToggle.body.addView(taskCard)
        ViewFactory.setMargins(feedbackText, context, 6)
        tasksToggle.body.addView(feedbackText)
        tasksToggle.addView(statusContainer)
        titleInput.addTextChangedListener(SearchTextWatcher(this,
            { if (!updating) settings.titleTemplate = it as String }))
        // The due input writes its raw text into settings.dueDays, so any typed string is stored,
        // not just a date.
        dueDateInput.addTextChangedListener(SearchTextWatcher(this,
            { if (!updating) settings.dueDays = it as String }))
        notesInput.addTextChangedListener(SearchTextWatcher(this,
            { if (!updating) settings.bodyTemplate = it as String }))
        rebuildPanel()
    }

    fun fillFieldsFromSettings() {
        // The flag must be cleared afterwards, or later edits would stop reaching settings.
        updating = true
        titleInput.setText(settings.titleTemplate)
        dueDateInput.setText(settings.dueDays)
        notesInput.setText(settings.bodyTemplate)
        updating = false
    }

    /**
     * Null until a caller sets it. The rebuild at construction therefore never shows the Odoo
     * link; only later rebuilds can.
     */
    var odooFallback: TodoFallback? = null

    /**
     * Runs at construction and on every toggle change. Each call clears and refills the banner
     * area and the list choices, so it can be repeated.
     */
    fun rebuildPanel() {
        tasksToggle.body.visibility = if (settings.alsoDefault) View.VISIBLE else View.GONE
        taskListContainer.removeAllViews()
        // A missing "connected" key counts as not connected.
        val connected = ((settings.service as OdooHelper).payload as PrefStore).prefs
            .getBoolean("connected", false)
        if (!connected) {
            // Last recorded Google failure, if any.
            val real = try {
                val p = context.applicationContext.getSharedPreferences(
                    "wpg_google", Context.MODE_PRIVATE
                )
                val kind = p.getString("fail_kind", null)
                if (kind == null) {
                    null
                } else {
                    val head = p.getString("fail_head", "") ?: ""
                    val next = p.getString("fail_next", "") ?: ""
                    val explain = p.getString("fail_explain", "") ?: ""
                    val tech = p.getString("fail_tech", "") ?: ""
                    p.getLong("fail_at", 0L)
                    FailureInfo(kind, head, next, explain, tech)
                }
            } catch (e: Throwable) {
                null
            }
            if (real != null) {
                // The warning text joins the failure's head and next with one space.
                taskListContainer.addView(
                    AlertBanner(
                        context, Tone.Warning, "${real.head} ${real.next}",
                        "Connect Google", TaskAction(this, 7)
                    )
                )
            } else {
                taskListContainer.addView(
                    AlertBanner(
                        context, Tone.Info,
                        "Google Tasks is not connected. Your record is saved either way.",
                        "Connect Google", TaskAction(this, 8)
                    )
                )
            }
            // The setup link is always shown when not connected. The Odoo to-do link is added only
            // when odooFallback is set.
            val options = AssistUtils.newVerticalLayout(context, LinearLayout.HORIZONTAL)
            val setup = ThemedViews.createTappableText(
                context, "Set up (one time)",
                TaskAction(this, 9)
            )
            options.addView(
                setup,
                LinearLayout.LayoutParams(-2, -2).apply {
                    marginEnd = dpToPx(context, 1, 16f).toInt()
                }
            )
            // Offer sending it as an Odoo to-do instead.
            odooFallback?.let { fallback ->
                options.addView(
                    ThemedViews.createTappableText(
                        context, "Add as Odoo to-do instead",
                        ActionRunner2(fallback, 15, this)
                    )
                )
            }
            taskListContainer.addView(options)
        }
        // The default choice is selected when listId is "@default". Each stored list is selected
        // when listId equals its id.
        listSpinner.removeAllViews()
        val lists = ((settings.service as OdooHelper).payload as PrefStore).loadLists()
        listSpinner.addView(
            ThemedViews.createRadioOption(
                context, "My Tasks", settings.listId == "@default",
                TaskAction(this, 10)
            )
        )
        // Blank titles are dropped before the limit of 12 lists, and each shown title is cut to 24
        // characters. The duplicate check below skips any list titled "My Tasks", since the
        // default is always shown above.
        for (item in lists.filter { it.title.isNotBlank() }.take(12)) {
            // Hide a duplicate "My Tasks" list when the real default is shown above.
            if (item.title == "My Tasks") continue
            listSpinner.addView(
                ThemedViews.createRadioOption(
                    context, item.title.take(24), settings.listId == item.id,
                    ActionRunner2(this, 16, item)
                )
            )
        }
        // Connection is read again here. Refresh is offered only when connected, whereas the
        // banner above appears only when not.
        if (((settings.service as OdooHelper).payload as PrefStore).prefs.getBoolean("connected", false)) {
            listSpinner.addView(
                ThemedViews.createTextAction(
                    context, "Refresh",
                    TaskAction(this, 1)
                )
            )
        }
    }

    /**
     * showResult changes views, so this must resume on the main thread. A null result leaves
     * statusContainer as it was.
     */
    suspend fun loadStatus(): SaveResult? {
        val result = withContext(Dispatchers.IO) { settings.retryLast() }
        if (result != null) showResult(result)
        return result
    }

    /**
     * Replaces whatever status is shown with one plain banner; addTask uses it as a progress note.
     */
    private fun showMessage(message: String) {
        statusContainer.removeAllViews()
        val banner = BannerViews.createBannerView(context, message)
        ViewFactory.setMargins(banner, context, 8)
        statusContainer.addView(banner)
    }

    /** Renders a SaveResult as a status alert with optional actions. */
    fun showResult(result: SaveResult) {
        statusContainer.removeAllViews()
        val state = result.state
        // DONE is green; PENDING, UNKNOWN and NEEDS_AUTH warn; every other state is shown as
        // danger.
        val tone = when (state) {
            SaveState.DONE -> Tone.Success
            SaveState.PENDING, SaveState.UNKNOWN, SaveState.NEEDS_AUTH -> Tone.Warning
            else -> Tone.Danger
        }
        val task = result.task
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Chosen by the state's position in SaveState.
        val primary: Pair<String, () -> Unit>? = when (state.ordinal) {
            // Ordinal 3 gets a Connect Google button on the banner plus Set up and Retry links, in
            // that order.
            3 -> {
                actions += "Set up (one time)" to TaskAction(this, 3)
                actions += "Retry" to TaskAction(this, 4)
                "Connect Google" to TaskAction(this, 2)
            }
            // No Retry for a cancelled task.
            1, 2, 4 ->
                if (task.status != TaskStatus.CANCELLED) {
                    "Retry" to TaskAction(this, 5)
                } else null
            0 -> {
                actions += "Undo" to TaskAction(this, 6)
                (task.link.takeIf { it.startsWith("https://") })
                    ?.let { "Open" to DateOrOpenAction(this, it, 1) }
            }
            else -> null
        }
        // The banner comes first, followed by a row of links in the order they were added to
        // actions.
        val group = AssistUtils.newVerticalLayout(context, LinearLayout.VERTICAL)
        ViewFactory.setMargins(group, context, 8)
        group.addView(
            AlertBanner(
                context, tone, result.message, primary?.first,
                primary?.second
            )
        )
        // No row is added when there are no secondary actions, for example in the Retry-only
        // states.
        if (actions.isNotEmpty()) {
            val row = AssistUtils.newVerticalLayout(context, LinearLayout.HORIZONTAL)
            for ((label, action) in actions) {
                val view = ThemedViews.createTappableText(context, label, action)
                row.addView(
                    view,
                    LinearLayout.LayoutParams(-2, -2).apply {
                        marginEnd = dpToPx(context, 1, 16f).toInt()
                    }
                )
            }
            group.addView(row)
        }
        statusContainer.addView(group)
    }

    suspend fun addTask(title: String, notes: String, due: String?): SaveResult? {
        // Returns null without calling the gateway when the toggle is off.
        if (!settings.alsoDefault) return null
        showMessage("Adding to Google Tasks…")
        val result = withContext(Dispatchers.IO) {
            settings.addTask(title, notes, due)
        }
        // If the gateway returns null, the "Adding…" message stays shown.
        if (result != null) showResult(result)
        return result
    }

    /** Told when the panel changes (TaskReminderSection sets it). */
    var listener: (() -> Unit)? = null
    /** The "Also add to Google Tasks" section, which TaskReminderSection places in the task form. */
    val odooAction: ToggleSectionView get() = tasksToggle
}
