/*
 * Draws the activity cards of the plan screen into a LinearLayout and holds the state that the
 * card buttons change. renderActivities reads selectedId and action: the card whose id matches
 * selectedId gets an inline panel picked by action ("assign", "done", "delete", "resched", or
 * details for anything else), and every other card stays closed. toggleAction updates that pair
 * and runs the session's poller so the plan can redraw. requestDone and requestReschedule share
 * the busy flag, set it before handing their callbacks to environment.launch, and return at once
 * while it is set.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import app.activity.IconEmoji
import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.activity3.Activity2
import app.calls.ActionRunnable2
import app.calls.AssistUtils
import app.calls.DispatchLambda
import app.ui.SyncTask
import app.companies.CompanyChips
import app.odoo.model.Formatter
import app.odoo.model.Lang
import app.rules.CaptureActions
import app.ui2.NotificationUi
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.ModelLabelMapper
import com.synoria.capture.assist.TextHelpers
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Keeps the open-card state for one OdooSession. renderActivities only appends, so calling it
 * twice on the same layout without clearing it would show every card twice.
 */
class ActivityListBuilder(val environment: OdooSession) {

    companion object {
        @JvmStatic
        fun wrapInScroll(context: Context, layout: LinearLayout): HorizontalScrollView {
            val viewBuilder = HorizontalScrollView(context)
            viewBuilder.setHorizontalScrollBarEnabled(false)
            viewBuilder.addView(layout)
            return viewBuilder
        }
    }

    /**
     * Appends one card per item, in list order; emptyTitle and emptyDetail are used only when the
     * list is empty.
     */
    fun renderActivities(
        layout: LinearLayout,
        items: List<Activity2>,
        emptyTitle: String,
        emptyDetail: String
    ) {
        // With no items, the layout gets a single header and no cards.
        if (items.isEmpty()) {
            layout.addView(environment.queue.createHeader(emptyTitle, emptyDetail))
            return
        }
        for (item in items) {
            val context = environment.host.context
            // Each card starts as a padded layout in the theme's surface colour. The header,
            // summary, optional note line, record link, optional assignee caption and button row
            // are then stacked into it in that order.
            val card = environment.queue.createPaddedLayout(
                DesignSettings.getThemeColors().surface
            )
            val header = environment.queue.createHorizontalLayout()
            header.addView(
                ThemedViews.createIconView(24, context, "activity")
            )
            val activityTypeName = item.activityTypeName
            // The type label is the icon from IconEmoji, two spaces, then the type name, or
            // "Activity" when the name is empty.
            val typeLabel = IconEmoji.iconFor(item.icon, item.activityCategory) +
                    "  " + (if (activityTypeName.length == 0) "Activity" else activityTypeName)
            header.addView(
                environment.queue.createText(
                    typeLabel,
                    12.0f,
                    DesignSettings.getThemeColors().mutedText,
                    true
                )
            )

            // This zero-width view with weight 1 takes all leftover width, pushing the due badge
            // added after it to the right end of the header.
            header.addView(View(context), LinearLayout.LayoutParams(0, 1, 1.0f))

            val colors = DesignSettings.getThemeColorsFor(context)
            // Status and due label both come from the session's timestamp. The details panel's
            // "Due date" row uses the same timestamp, so the badge and that row agree.
            val status = item.statusFor(this.environment.timestamp)
            val dueLabel = item.dueLabel(this.environment.timestamp)
            // The status ordinal picks the badge colours
            val bgColor = when (status.ordinal) {
                0 -> colors.badgeFirst
                1 -> colors.highlight
                else -> colors.badgeDefault
            }
            // Text colour follows the same ordinals as the background. Ordinal 0 gets the first
            // pair, 1 pairs the highlight background with badgeSecondText, and higher ordinals get
            // the default pair.
            val textColor = when (status.ordinal) {
                0 -> colors.badgeFirstText
                1 -> colors.badgeSecondText
                else -> colors.badgeDefaultText
            }
            header.addView(
                environment.queue.createStyledText(bgColor, textColor, dueLabel)
            )

            card.addView(header)
            // The summary is drawn at 15sp in the accent colour, larger than the 12sp header
            // texts.
            card.addView(
                environment.queue.createText(
                    item.displaySummary(),
                    15.0f,
                    DesignSettings.getThemeColors().accent,
                    true
                )
            )

            // The note is HTML. It is turned into plain text and stripped of code markers, and the
            // preview appears only if something remains.
            if (stripCodeMarkers(htmlToText(item.note)).length > 0) {
                // Only the first line shows, cut to 120 characters; the details panel shows the
                // whole note.
                val firstLine = stripCodeMarkers(htmlToText(item.note))
                    .lineSequence()
                    .first()
                card.addView(
                    environment.queue.createCaption(
                        firstLine.take(120), 12.0f
                    )
                )
            }

            // Reads "<model label>: <display name>"; tapping it runs DbActionTask with origin 1.
            val label = TextHelpers.concatThreePlain(
                ModelLabelMapper.labelForModel(item.resModel),
                ": ",
                item.displayName()
            )
            // DbActionTask origins split the card's actions: 1 here, 2 to 4 on the button row, 0
            // in the delete panel, and 5 to 8 in the details panel.
            val labelBtn = NotificationUi.createClickableLabel(
                environment.queue,
                label,
                DbActionTask(this, item, 1)
            )
            card.addView(labelBtn)

            // The session is read once into a local so that the null check covers both uses below.
            // With no session, the chip gets id 0 and the activity is never counted as mine.
            val envSession = this.environment.session
            val companyViewBuilder = if (envSession != null) {
                envSession.lookupId(item.resId, item.resModel)
            } else {
                0
            }
            CompanyChips.addCompanyChip(card, companyViewBuilder, "", 12)

            val assignee = item.createUid
            // An activity counts as mine when its userId equals the session's overdueCount. The
            // "Assigned to" caption appears only for activities that are not mine and have a
            // non-empty createUid.
            val isMyActivity = envSession != null &&
                item.userId == envSession.overdueCount
            if (!isMyActivity && assignee.length > 0) {
                card.addView(
                    environment.queue.createCaption(
                        "Assigned to " + assignee, 12.0f
                    )
                )
            }

            // The button row is wrapped in a horizontal scroll view so it can scroll sideways when
            // it is wider than the card.
            val buttonRow = AssistUtils.newVerticalLayout(context, 0)
            buttonRow.addView(
                environment.queue.createButton(
                    "Done", DbActionTask(this, item, 2), true
                )
            )
            buttonRow.addView(
                environment.queue.createButton(
                    "Reschedule", DbActionTask(this, item, 3), false
                )
            )
            buttonRow.addView(
                environment.queue.createButton(
                    if (selectedId == item.id && action.length == 0) "Less" else "Details",
                    DbActionTask(this, item, 4),
                    false
                )
            )
            card.addView(wrapInScroll(context, buttonRow))

            // Only the card whose id equals selectedId gets a panel. With selectedId 0, the value
            // toggleAction sets when closing, every card is added closed.
            when (selectedId == item.id) {
                false -> {
                    layout.addView(card)
                }

                true -> {
                    // Any action other than the four names, including the empty string, falls
                    // through to the details panel.
                    when (action) {
                        "assign" -> {
                            // Each panel ends by adding itself to the card and then the card to
                            // the layout, so an open card keeps its place in the list.
                            val assignPanel = environment.queue.createVerticalLayout()
                            assignPanel.addView(
                                environment.queue.createText(
                                    "Assign to someone else",
                                    14.0f,
                                    DesignSettings.getThemeColors().accent,
                                    true
                                )
                            )
                            // The model label is lower-cased with Locale.ROOT so the sentence does
                            // not change with the device language, for example the Turkish dotted
                            // and dotless i.
                            val notifyLabel = TextHelpers.concatTailAfterCheck(
                                ModelLabelMapper.labelForModel(item.resModel)
                                    .lowercase(Locale.ROOT),
                                "toLowerCase(...)",
                                "They get Odoo's notification, like in the web client. " +
                                    "They must be able to see the ",
                                ModelLabelMapper.labelForModel(item.resModel)
                                    .lowercase(Locale.ROOT),
                                "."
                            )
                            assignPanel.addView(
                                environment.queue.createCaption(notifyLabel, 12.0f)
                            )
                            // The picker is given UserSearch and a RecordDeleteHandler with origin
                            // 0, both bound to this builder, and the handler also to this item.
                            val taskUi = CaptureActions(
                                environment.host.context,
                                environment.host.scope,
                                UserSearch(this),
                                RecordDeleteHandler(this, item, 0)
                            )
                            // The cast throws ClassCastException if userProvider is not a
                            // LinearLayout.
                            assignPanel.addView(taskUi.userProvider as LinearLayout)
                            assignPanel.addView(
                                NotificationUi.createClickableLabel(
                                    environment.queue,
                                    "Cancel",
                                    ActionTask2(this, 12, taskUi)
                                )
                            )
                            card.addView(assignPanel)
                            layout.addView(card)
                        }

                        "done" -> {
                            val donePanel = environment.queue.createVerticalLayout()
                            donePanel.addView(
                                environment.queue.createText(
                                    "Mark as done",
                                    14.0f,
                                    DesignSettings.getThemeColors().accent,
                                    true
                                )
                            )
                            val doneLabel = TextHelpers.concatTailAfterCheck(
                                ModelLabelMapper.labelForModel(item.resModel)
                                    .lowercase(Locale.ROOT),
                                "toLowerCase(...)",
                                "Odoo adds a \"done\" note to the ",
                                ModelLabelMapper.labelForModel(item.resModel)
                                    .lowercase(Locale.ROOT),
                                "'s chatter and removes the activity from the list."
                            )
                            donePanel.addView(
                                environment.queue.createCaption(doneLabel, 12.0f)
                            )
                            // The edit view itself, not its current text, is handed to both Done
                            // callbacks, so whatever is typed before the tap is within their
                            // reach.
                            val noteEdit = AssistantUi.createEditText(
                                environment.queue.context,
                                "What was done? (optional feedback)",
                                1,
                                2
                            )
                            donePanel.addView(noteEdit)
                            val doneButtons =
                                LinearLayout(this.environment.host.context)
                            // 0 is LinearLayout.HORIZONTAL, so the buttons sit side by side; the
                            // delete and reschedule rows below use the same value.
                            doneButtons.setOrientation(0)
                            doneButtons.addView(
                                environment.queue.createButton(
                                    "Done",
                                    DateEntryAction(this, item, noteEdit, 0),
                                    true
                                )
                            )
                            // Same chainingType test as the details panel's "After this one" row:
                            // only "trigger" says launch, and any other value says schedule.
                            val nextLabel = if (item.chainingType == "trigger") {
                                "Done & launch next"
                            } else {
                                "Done & schedule next"
                            }
                            doneButtons.addView(
                                environment.queue.createButton(
                                    nextLabel,
                                    DateEntryAction(this, item, noteEdit, 1),
                                    false
                                )
                            )
                            // Each panel's cancel uses its own FormResetAction origin: 0 here, 1
                            // for reschedule and 2 for delete.
                            doneButtons.addView(
                                environment.queue.createButton(
                                    "Cancel",
                                    FormResetAction(this, 0),
                                    false
                                )
                            )
                            donePanel.addView(
                                wrapInScroll(this.environment.host.context, doneButtons)
                            )
                            card.addView(donePanel)
                            layout.addView(card)
                        }

                        "delete" -> {
                            val deletePanel = environment.queue.createVerticalLayout()
                            // The warning quotes the summary and is shown as a highlighted tag.
                            // Unlike the other panels, this panel's button row is not put in a
                            // scroll view.
                            val deleteMsg = TextHelpers.concatThreeBuilder(
                                "Delete \"",
                                item.displaySummary(),
                                "\" for good? No note is left in the chatter. " +
                                    "Use \"Done\" instead if it was done."
                            )
                            deletePanel.addView(
                                environment.queue.createTag(
                                    DesignSettings.getThemeColors().highlight,
                                    deleteMsg
                                )
                            )
                            val deleteRow =
                                LinearLayout(this.environment.host.context)
                            deleteRow.setOrientation(0)
                            // The confirming Delete is DbActionTask origin 0. The details panel's
                            // Delete button is a separate DbActionTask with origin 7.
                            deleteRow.addView(
                                environment.queue.createButton(
                                    "Delete",
                                    DbActionTask(this, item, 0),
                                    true
                                )
                            )
                            deleteRow.addView(
                                environment.queue.createButton(
                                    "Keep it",
                                    FormResetAction(this, 2),
                                    false
                                )
                            )
                            deletePanel.addView(deleteRow)
                            card.addView(deletePanel)
                            layout.addView(card)
                        }

                        "resched" -> {
                            val reschedulePanel = environment.queue.createVerticalLayout()
                            reschedulePanel.addView(
                                environment.queue.createText(
                                    "Move the due date",
                                    14.0f,
                                    DesignSettings.getThemeColors().accent,
                                    true
                                )
                            )
                            // The field is prefilled with the raw dueDate string, and the view is
                            // passed to the Save date button's DateEntryAction (origin 2).
                            val dateEdit = AssistantUi.createEditText(
                                environment.queue.context, "YYYY-MM-DD", 4, 1
                            )
                            dateEdit.setText(item.dueDate)
                            // Presets count from the session's today. On a Wednesday: Tomorrow is
                            // Thursday, In 3 days is Saturday, Next Monday is five days on, and In
                            // 1 week is the following Wednesday. On a Monday, Next Monday and In 1
                            // week are both seven days on, because TemporalAdjusters.next never
                            // returns today.
                            val today = environment.timestamp.today
                            val shortcuts = listOf(
                                Pair("Today", today),
                                Pair("Tomorrow", today.plusDays(1L)),
                                Pair("In 3 days", today.plusDays(3L)),
                                Pair(
                                    "Next Monday",
                                    today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                                ),
                                Pair("In 1 week", today.plusWeeks(1L))
                            )
                            val presetRow =
                                LinearLayout(this.environment.host.context)
                            presetRow.setOrientation(0)
                            for (preset in shortcuts) {
                                val presetLabel: String = preset.first
                                val presetDate: LocalDate = preset.second
                                // Each preset binds its own date into ActionRunnable2 (origin 19)
                                // when the panel is built.
                                val presetBtn = AssistantUi.createLinkLabel(
                                    this.environment.host.context,
                                    presetLabel,
                                    false,
                                    ActionRunnable2(this, item, presetDate, 19)
                                )
                                // The end margin is set only if the label already carries
                                // MarginLayoutParams. Otherwise as? gives null and the label is
                                // added without spacing.
                                val layoutParams =
                                    presetBtn.getLayoutParams() as? ViewGroup.MarginLayoutParams
                                layoutParams?.setMarginEnd(
                                    AssistantUi.dpToPx(this.environment.host.context, 8)
                                )
                                presetRow.addView(presetBtn)
                            }

                            // The presets scroll sideways above the text field. Save date and
                            // Cancel sit below it in a plain row.
                            reschedulePanel.addView(
                                wrapInScroll(this.environment.host.context, presetRow)
                            )
                            reschedulePanel.addView(dateEdit)
                            val rescheduleButtons =
                                LinearLayout(this.environment.host.context)
                            rescheduleButtons.setOrientation(0)
                            rescheduleButtons.addView(
                                environment.queue.createButton(
                                    "Save date",
                                    DateEntryAction(this, item, dateEdit, 2),
                                    true
                                )
                            )
                            rescheduleButtons.addView(
                                environment.queue.createButton(
                                    "Cancel",
                                    FormResetAction(this, 1),
                                    false
                                )
                            )
                            reschedulePanel.addView(rescheduleButtons)
                            card.addView(reschedulePanel)
                            layout.addView(card)
                        }

                        else -> {
                            val detailPanel =
                                environment.queue.createVerticalLayout()
                            // The fields are read once here. Each row below either shows "-" or is
                            // left out when its value is empty, so the panel's length varies per
                            // activity.
                            val writable = item.canWrite
                            val imageRaws = item.mailTemplateIds
                            val eventId = item.calendarEventId
                            val createdBy = item.createUserName
                            val writeDate = item.writtenAt
                            val createdAt = item.createdAt

                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Activity type",
                                    when (activityTypeName.length) {
                                        0 -> "-"
                                        else -> activityTypeName
                                    }
                                )
                            )
                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Summary",
                                    if (item.summary.length == 0) "-" else item.summary
                                )
                            )
                            // The due date uses the current language's date format, or
                            // Lang.DEFAULT's when none is set. If parseDueDate returns null, the
                            // raw dueDate string is shown instead.
                            val parsedDue = item.parseDueDate()
                            val dueDisplay = if (parsedDue != null) {
                                parsedDue.format(
                                    Formatter.toDateTimeFormatter(
                                        (Formatter.currentLang ?: Lang.DEFAULT).dateFormat
                                    )
                                )
                            } else {
                                item.dueDate
                            }
                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Due date",
                                    AssistUtils.newBuilderFour(
                                        dueDisplay,
                                        "  (",
                                        ActivityFilter.valueOf(item.statusFor(environment.timestamp).name).label,
                                        ", ",
                                        item.dueLabel(environment.timestamp)
                                    ).append(")").toString()
                                )
                            )
                            // The same createUid text as the card's caption, but shown for every
                            // activity, mine or not.
                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Assigned to",
                                    if (assignee.length == 0) "-" else assignee
                                )
                            )
                            // The full cleaned note, with all its lines and no length cap, unlike
                            // the card's one-line preview.
                            val noteCleaned = stripCodeMarkers(
                                htmlToText(item.note)
                            )
                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Note",
                                    if (noteCleaned.length == 0) "-" else noteCleaned
                                )
                            )
                            detailPanel.addView(
                                environment.queue.createLabeledRow(
                                    "Related record",
                                    ModelLabelMapper.labelForModel(item.resModel) +
                                        ": " + item.displayName()
                                )
                            )
                            // The row appears when either the creator's name or the creation time
                            // is non-empty. Empty parts are dropped before joining, so a name
                            // alone shows without " on ".
                            if (createdBy.length > 0 || createdAt.length > 0) {
                                val creator = Formatter.parseDateTime(
                                    createdAt, environment.timestamp.zone
                                )
                                val creatorParts = listOf<String>(createdBy, creator)
                                    .filterTo(mutableListOf()) { it.length > 0 }
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Created by",
                                        creatorParts.joinToString(" on ")
                                    )
                                )
                            }
                            // Compares the raw strings before parsing, so an activity never
                            // written after creation gets no second timestamp row.
                            if (writeDate.length > 0 && writeDate != createdAt) {
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Last updated",
                                        Formatter.parseDateTime(
                                            writeDate, environment.timestamp.zone
                                        )
                                    )
                                )
                            }
                            // Only a positive event id adds the row. With no requestPartnerId
                            // text, the row shows a value built from the id and "#".
                            if (eventId > 0) {
                                val eventLabel = item.requestPartnerId
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Calendar meeting",
                                        if (eventLabel.length == 0) TextHelpers.numberWithPrefix(eventId, "#")
                                        else eventLabel
                                    )
                                )
                            }
                            // Each of the next rows appears only when its field has content:
                            // non-empty mailTemplateIds text, a stateCode above 0, or a non-empty
                            // attachmentIds list.
                            if (imageRaws.length > 0) {
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Requested by", imageRaws
                                    )
                                )
                            }
                            val stateCode = item.stateCode
                            if (stateCode > 0) {
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Attachments",
                                        stateCode.toString() +
                                            " file(s) - open the record in Odoo to view them"
                                    )
                                )
                            }
                            if (item.attachmentIds.isNotEmpty()) {
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "E-mail templates",
                                        item.attachmentIds.joinToString(", ")
                                    )
                                )
                            }
                            // Same "trigger" test as the done panel's second button, so the two
                            // texts agree for any one activity.
                            val chainMsg = if (item.chainingType == "trigger") {
                                "Odoo schedules the next activity by itself when you mark this done"
                            } else {
                                "Odoo suggests the next activity when you mark this done"
                            }
                            detailPanel.addView(
                                environment.queue.createLabeledRow("After this one", chainMsg)
                            )
                            if (item.automated) {
                                detailPanel.addView(
                                    environment.queue.createLabeledRow(
                                        "Origin", "Created automatically by Odoo"
                                    )
                                )
                            }
                            // Read-only activities get a notice and no Edit, Reassign or Delete
                            // buttons. Open in Odoo (origin 8) is added either way.
                            if (!writable) {
                                detailPanel.addView(
                                    environment.queue.createTag(
                                        DesignSettings.getThemeColors().highlight,
                                        "You can read this activity but not change it."
                                    )
                                )
                            }
                            val actionsRow =
                                LinearLayout(this.environment.host.context)
                            actionsRow.setOrientation(0)
                            // Edit, Reassign and Delete map to DbActionTask origins 5, 6 and 7.
                            if (writable) {
                                actionsRow.addView(
                                    environment.queue.createButton(
                                        "Edit",
                                        DbActionTask(this, item, 5),
                                        false
                                    )
                                )
                                actionsRow.addView(
                                    environment.queue.createButton(
                                        "Reassign",
                                        DbActionTask(this, item, 6),
                                        false
                                    )
                                )
                                actionsRow.addView(
                                    environment.queue.createButton(
                                        "Delete",
                                        DbActionTask(this, item, 7),
                                        false
                                    )
                                )
                            }
                            actionsRow.addView(
                                environment.queue.createButton(
                                    "Open in Odoo",
                                    DbActionTask(this, item, 8),
                                    false
                                )
                            )
                            detailPanel.addView(
                                wrapInScroll(this.environment.host.context, actionsRow)
                            )
                            card.addView(detailPanel)
                            layout.addView(card)
                        }
                    }
                }
            }
        }
    }

    /**
     * The same card with the same action closes it; anything else opens the given card with the
     * given action, replacing any open one. For example, with card 7 open on "done": (7, "done")
     * closes it, (7, "resched") switches the panel, and (9, "done") moves to card 9.
     */
    fun toggleAction(task: Activity2, message: String) {
        if (selectedId == task.id && action == message) {
            selectedId = 0
            action = ""
        } else {
            selectedId = task.id
            action = message
        }
        // With no poller, the state still changes but nothing redraws until the list is rendered
        // again.
        environment.poller?.run()
    }

    /**
     * The name of the open card's panel; an empty string on the open card means its details panel.
     */
    var action: String = ""

    /**
     * Guards requestDone and requestReschedule. In this class only those two set it, and nothing
     * here clears it.
     */
    var busy: Boolean = false

    var listener: ActivityFilter? = null

    /**
     * The id of the open card; 0 means no card is open.
     */
    var selectedId: Int = 0

    /** The open card and its action under the names the assign panel's Cancel (ActionTask2 12) uses; [screen] redraws the plan. */
    var progress: Int
        get() = selectedId
        set(value) { selectedId = value }
    var statusText: String
        get() = action
        set(value) { action = value }
    /**
     * Each read builds a new Redraw over the same session; they share nothing beyond it.
     */
    val screen: Redraw get() = Redraw(environment)

    /** The plan's redraw ([OdooSession.poller]); [listener] is null while nothing redraws it. */
    class Redraw(private val env: OdooSession) {
        val listener: Redraw? get() = if (env.poller != null) this else null
        fun onChange() { env.poller?.run() }

        /** Opens record [recordId] of [model] on the plan's screen host. */
        fun openRecord(model: String, recordId: Int) = env.host.navigateTo(RecordPage(recordId, 0, model))
    }

    /**
     * Returns without doing anything while busy is set, so a repeated tap starts nothing until the
     * flag is cleared.
     */
    fun requestDone(task: Activity2, message: String, detail: Boolean) {
        if (busy) return
        busy = true
        // The three objects carry the same task and message and differ only in origin: 1, 1 and
        // InputHandler 3 with detail, otherwise 0, 0 and 2.
        when (detail) {
            false -> {
                environment.launch(
                    CallHandler(task, message, 0),
                    ActivityDoneHandler(this, task, message, 0),
                    InputHandler(this, 2)
                )
            }

            true -> {
                environment.launch(
                    CallHandler(task, message, 1),
                    ActivityDoneHandler(this, task, message, 1),
                    InputHandler(this, 3)
                )
            }
        }
    }

    /**
     * Shares busy with requestDone, so neither method starts while the other has set the flag.
     */
    fun requestReschedule(task: Activity2, targetDate: LocalDate) {
        if (busy) return
        busy = true
        // TaskDateUpdater (origin 1) and DispatchLambda (origin 8) both carry the target date.
        // DispatchLambda takes the builder first and the date before the task.
        environment.launch(
            TaskDateUpdater(task, targetDate, 1),
            DispatchLambda(this, targetDate, task, 8),
            InputHandler(this, 1)
        )
    }
}
