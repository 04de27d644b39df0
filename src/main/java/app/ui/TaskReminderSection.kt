/*
 * Builds and refreshes the task and calendar part of a CaptureFormPanel's form. bindTask empties
 * the container, then re-adds views chosen by the task's kind: the task list, an activity row for
 * editable CREATE tasks, a phone-calendar card, the Google Task row and a save-options card.
 * applyCalendarState then writes analysis results into the activity row and the phone-calendar
 * switch. buildSnapshot reads the row, the switch choice and the save options into a
 * FollowUpInput. The switch exists only after a bind that built the calendar card, so
 * applyCalendarState changes it only after such a bind.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import text.font.NameSelection
import app.rules.ResolvedFollowUp
import app.common.ActivityDraft
import app.capture.model.ActionType
import app.capture.model.ModelInfo
import app.capture.model.SaveOptions
import app.ui.FormWidget
import app.options.Task
import app.settings.Settings
import app.util.DesignSettings
import app.view.Layouts
import app.ui3.AccentColor
import app.ui3.SectionCard
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleSectionView
import app.ui3.ToggleSwitch
import com.synoria.capture.R
import kotlinx.coroutines.launch

internal class TaskReminderSection(host: CaptureFormPanel) {
    val presenter = host
    val context = host.context

    // view hierarchy
    internal val container: LinearLayout = Layouts.linearLayout(context, 1)
    val taskListView: LinearLayout = Layouts.linearLayout(context, 1)
    val googleTaskSection: GoogleTasksPanel =
        GoogleTasksPanel(context, host.scope).apply {
            // The Google Tasks panel reports changes back to this section through a listener
            // tagged 2.
            listener = SectionChangeListener(2, this@TaskReminderSection)
        }
    val phoneCalendarSection: CalendarOptionsView =
        CalendarOptionsView(context, host.scope)

    // activity row shown for editable CREATE tasks
    var calendarRow: OptionsBlock? = null

    /**
     * These three are set only when bindTask builds the phone-calendar card, and are nulled at the
     * start of every bind.
     */
    var calendarSwitch: ToggleSwitch? = null
    var calendarStatusText: TextView? = null
    var grantPermissionLink: TextView? = null
    /**
     * Phone-calendar choice kept across binds, reported by buildSnapshot as recordTask.
     */
    var calendarChecked = false
    var permissionRequested = false
    /**
     * While true, applyCalendarState leaves the switch alone. bindTask clears it on the first bind
     * or a kind change.
     */
    var isSuppressed = false
    /**
     * True only while applyCalendarState runs. The finally block resets it, early return included.
     */
    var isApplying = false
    /**
     * Key of the last result written into the activity row. A result with an equal key skips the
     * prefill.
     */
    var lastStateKey = ""
    /**
     * Passed to the options card as its options. Its source, screenshot and log-note flags feed
     * buildSnapshot. logNote starts from the current settings' store defaults.
     */
    var draftData = SaveOptions(logNote = Settings.current().store.defaults)
    /**
     * Last bound task, null until the first bindTask.
     */
    var task: ModelInfo? = null
    var showDetails = false

    // Prefills the activity row from the analysis result and, outside CALENDAR
    // tasks, arms the phone-calendar switch when a calendar event is suggested
    // and both calendar permissions are granted.
    fun applyCalendarState(out: NameSelection, followUp: ResolvedFollowUp?) {
        isApplying = true
        val row = calendarRow
        try {
            // A blank or missing follow-up name falls back to the analysis title. The date comes
            // from the follow-up whenever one exists, otherwise from the analysis.
            val followName = followUp?.name?.takeIf { name -> !name.isBlank() } ?: out.title
            val followDate = if (followUp != null) followUp.date else out.date
            val dateKey   = out.hasEvent || followUp != null
            val parentId  = followUp?.activityType?.recordName
            // For example, an event with title Call and no follow-up gives true|Call|<date>|null.
            val stateKey  = "$dateKey|$followName|$followDate|$parentId"
            if (row != null && stateKey != lastStateKey) {
                val activityPanel = row.panel as FormPanel?
                val userEdited = activityPanel?.session?.hasUserValues() == true
                // Once the user has edited the panel, new results neither prefill it nor update
                // lastStateKey, so the same result is tried again on the next call.
                if (!userEdited) {
                    lastStateKey = stateKey
                    val resolved = followUp?.activityType?.recordName
                    row.prefill(followName, resolved, followDate)
                }
            }
            if (isSuppressed || calendarSwitch == null) return

            val currentTask = task
            val isTask = currentTask?.kind == ActionType.CALENDAR
            // For CALENDAR tasks the switch keeps its bound value. For other kinds it is
            // recomputed on every call and turned off if either permission is missing.
            if (!isTask) {
                val granted = out.suggestCalendar &&
                    context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                calendarChecked = granted
                calendarSwitch?.setChecked(granted)
            }
        } finally {
            isApplying = false
        }
    }

    fun bindTask(t: ModelInfo, showDetailsPanel: Boolean) {
        // taskDone comes from t.active and confirmed from t.locked. They gate the options card and
        // the calendar card below.
        val taskDone = t.active
        val confirmed = t.locked
        val newKind = t.kind

        val previousTask = task
        // calendarChecked defaults to on for CALENDAR and off otherwise. This happens only on the
        // first bind or when the kind crosses into or out of CALENDAR, so rebinding the same kind
        // keeps the user's choice.
        if (previousTask == null ||
            (previousTask.kind == ActionType.CALENDAR) != (newKind == ActionType.CALENDAR)) {
            calendarChecked = newKind == ActionType.CALENDAR
            isSuppressed = false
        }
        task = t
        showDetails = showDetailsPanel

        val tasksContainer = container
        tasksContainer.removeAllViews()

        // Each view is detached from its old parent before being re-added, because Android refuses
        // to add a view that still has a parent.
        val taskList = taskListView
        (taskList.parent as? ViewGroup)?.removeView(taskList)
        tasksContainer.addView(taskList)

        val gtasksRow = googleTaskSection
        (gtasksRow.odooAction.parent as? ViewGroup)?.removeView(gtasksRow.odooAction)
        val phoneRow = phoneCalendarSection
        (phoneRow.root.parent as? ViewGroup)?.removeView(phoneRow.root)

        // the permission widgets are rebuilt per bind inside the calendar row;
        // stale refs must not survive into the next bind
        calendarSwitch = null
        calendarStatusText = null
        grantPermissionLink = null

        val wantsCalendarEvent = newKind == ActionType.CALENDAR
        var calTaskRow: ToggleSectionView? = null
        // The activity row survives binds only while the task stays an editable CREATE.
        if (newKind == ActionType.CREATE && t.editable) {
            if (calendarRow == null) {
                calendarRow = OptionsBlock(context, presenter.scope, FormWidget(25), SectionClick(this, 1))
            }
            val opts = calendarRow!!
            val calOptsCard = opts.card as ToggleSectionView
            (calOptsCard.parent as? ViewGroup)?.removeView(calOptsCard)
            // A switched-on card reactivates its panel. A switched-off card has its panel
            // cancelled and session disposed, and its panel and pending state dropped.
            if (calOptsCard.switch.isChecked) opts.activate() else {
                val calPanel = opts.panel as FormPanel?
                if (calPanel != null) {
                    calPanel.cancelled = true
                    calPanel.session?.dispose()
                }
                opts.panel = null; opts.pending = null
            }
            tasksContainer.addView(calOptsCard)
        } else {
            // On leaving editable CREATE, the old panel is cancelled and its session disposed. The
            // row is then dropped, so a later editable CREATE bind builds a new one.
            calendarRow?.let {
                val calPanel = it.panel as FormPanel?
                if (calPanel != null) {
                    calPanel.cancelled = true
                    calPanel.session?.dispose()
                }
            }
            calendarRow = null
        }

        // The phone-calendar card is built for CALENDAR tasks or confirmed tasks. Its switch
        // starts from calendarChecked.
        val showAlsoRow = newKind == ActionType.CALENDAR || confirmed
        if (showAlsoRow) {
            val alsoLabel = if (newKind == ActionType.CALENDAR) "Add the event to Google Calendar" else "Also add to Google Calendar"
            val reminderCard = ToggleSectionView(context, alsoLabel, "An event on this phone's calendar.", R.drawable.ic_calendar, AccentColor.Red, calendarChecked, ToggleSectionListener(this, 1))
            ViewFactory.setMargins(reminderCard, context, 12, null, null, null, 28)
            val permStatus = TextStyles.label(context, "Checking the calendar…", TextStyle2.Footnote, DesignSettings.palette(context).textColor)
            ViewFactory.setMargins(permStatus, context, 8, null, null, null, 28)
            val grantRow = ThemedViews.link(context, "Grant calendar permission", SectionClick(this, 0))
            // The grant link starts hidden and the status shows a placeholder. Both are kept in
            // fields so later code can change them.
            grantRow.visibility = View.GONE
            reminderCard.body.addView(permStatus); reminderCard.body.addView(grantRow)
            val phoneView = phoneCalendarSection.root
            (phoneView.parent as? ViewGroup)?.removeView(phoneView)
            ViewFactory.setMargins(phoneView, context, 8, null, null, null, 28)
            reminderCard.body.addView(phoneView)

            calendarSwitch = reminderCard.switch
            calendarStatusText = permStatus
            grantPermissionLink = grantRow
            calTaskRow = reminderCard
        }

        // CALENDAR tasks show the calendar card and Google Task row directly. Other kinds set both
        // to GONE and place an "Also:" line of toggles for them above.
        if (newKind == ActionType.CALENDAR) {
            calTaskRow?.root?.visibility = View.VISIBLE
            googleTaskSection.odooAction.root.visibility = View.VISIBLE
            if (calTaskRow != null) tasksContainer.addView(calTaskRow)
            val gtbRow = googleTaskSection.odooAction
            ViewFactory.setMargins(gtbRow, context, 10, null, null, null, 28)
            tasksContainer.addView(gtbRow)
        } else {
            calTaskRow?.root?.visibility = View.GONE
            googleTaskSection.odooAction.root.visibility = View.GONE
            val toggleLine = ResultDialogFactory(context, 0).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val theme = DesignSettings.palette(context)
            val headerLabel = TextStyles.label(context, "Also:", TextStyle2.SubheadStrong, theme.textColor)
            // -2 is WRAP_CONTENT for both width and height. The label gets a 10 dp end margin.
            val labelCost = LinearLayout.LayoutParams(-2, -2)
            val fabSize = DesignSettings.dp(context, 10)
            labelCost.marginEnd = fabSize
            toggleLine.addView(headerLabel, labelCost)

            // Outside CALENDAR, the card, and so its toggle, exists only for confirmed tasks.
            if (calTaskRow != null) ResultDialogFactory.addToggle(context, toggleLine, "Phone calendar", calTaskRow)
            ResultDialogFactory.addToggle(context, toggleLine, "Google Task", googleTaskSection.odooAction)
            ViewFactory.setMargins(toggleLine, context, 10, null, null, null, 28)
            tasksContainer.addView(toggleLine)

            if (calTaskRow != null) tasksContainer.addView(calTaskRow)
            val gtbRow = googleTaskSection.odooAction
            ViewFactory.setMargins(gtbRow, context, 4, null, null, null, 28)
            tasksContainer.addView(gtbRow)
        }

        val canToggleScreenshot = newKind == ActionType.CREATE && t.description != null
        // The card appears for CREATE tasks with a description and for NOTE tasks. Both extra
        // options need a task that is not done, so a done task shows only the source option.
        if (canToggleScreenshot || newKind == ActionType.NOTE) {
            // Chatter logging is offered only for CREATE tasks that are not done and have chatter
            // enabled.
            val allowMultiple = !t.chatterDisabled && newKind == ActionType.CREATE && !taskDone
            val allowScreenshot = showDetailsPanel && !taskDone

            val philProfile = draftData
            val privProfile = ToggleSectionListener(this, 0)
            val ctx = context

            val draft = ActivityDraft().apply {
                context = ctx
                onChange = privProfile
                card = SectionCard(ctx, "Saved together with the record")
                options = philProfile

                val isPrivate = philProfile.includeSource
                ActivityDraft.addOption(this, "Where it came from (app, link, time) in the notes", isPrivate, Task(3))

                if (allowScreenshot) {
                    ActivityDraft.addOption(this, "Screenshot shown inside the description (it is attached either way)", philProfile.embedScreenshot, Task(4))
                }

                if (allowMultiple) {
                    ActivityDraft.addOption(this, "Log note in the record's chatter (source + screenshot)", philProfile.logNote, Task(5))
                }
            }
            ViewFactory.setMargins(draft.card as SectionCard, context, 10, null, null, null, 28)
            tasksContainer.addView(draft.card as SectionCard)
        }

        // The condition matches the one that builds the calendar card, so this step runs only when
        // that card exists.
        if (wantsCalendarEvent || confirmed) {
            presenter.scope.launch(block = ItemClick(this, null, 4))
        }
    }

    /**
     * recordCalendar is true only when an activity row exists and its switch is on. A missing
     * event gives empty name and date, and a null activityType.
     */
    fun buildSnapshot(displaySchedule: Boolean): FollowUpInput {
        val evt = calendarRow?.currentEvent()
        val taskName = evt?.summary ?: ""
        val taskDate = evt?.dueDate ?: ""
        val defaults = draftData
        return FollowUpInput(
            recordCalendar = calendarRow?.let { (it.card as ToggleSectionView).switch.isChecked } == true,
            calendarName = taskName,
            calendarDate = taskDate,
            activityType = evt?.activityType,
            recordTask = calendarChecked,
            recordGoogleTask = googleTaskSection.settings.enabled,
            recordSource = defaults.includeSource,
            recordScreenshot = defaults.embedScreenshot,
            recordChatter = defaults.logNote,
            schedule = displaySchedule
        )
    }

    /**
     * Returns the Google Tasks panel's enabled setting, the same value buildSnapshot sends as
     * recordGoogleTask.
     */
    fun isCalendarEnabled(): Boolean = googleTaskSection.settings.enabled

    /**
     * findCompoundButton checks a view before its children, and children in index order. It
     * returns the first match, or null if the tree has none.
     */
    companion object {
        // depth-first search for the first CompoundButton in a view tree
        @JvmStatic
        fun findCompoundButton(view: View): CompoundButton? = when (view) {
            is CompoundButton -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findCompoundButton(view.getChildAt(it)) }
            else -> null
        }
    }
}
