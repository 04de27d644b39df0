/*
 * Shows one activity for a user and company and runs the writes a user can make on it: assign,
 * cancel, mark done and reschedule. build places a scrolling column, reads the activity off the
 * main thread and hands it to render, which clears the column and draws it again on every change.
 * The mutable startPanel picks which single action section render adds below the command row. All
 * writes go through runAction: a busy flag lets only one run at a time. On success the panel sets
 * the confirmation as the title and navigates back; on failure it adds a warning banner and stays
 * open.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import app.activity.DateTimes
import app.activity.IconEmoji
import app.activity.htmlToText
import app.activity.stripCodeMarkers
import app.activity3.ActivityRepository
import app.activity3.ActivityRow
import app.activity3.ActivityStatus
import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.company.CompanyContext
import app.kit.UiKit
import app.layout.FlowRow
import app.media.UiHelpers
import app.menu.ModelLabels
import app.odoo.model.Formatter
import app.odoo.model.Lang
import app.time.Moment
import app.ui2.UserPicker
import app.ui3.ButtonSize
import app.ui3.ChipButton
import app.ui3.FlowLayout
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import app.util.ModelLabelMapper
import com.synoria.capture.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * A page for one user's activity in one company; startPanel may name a section to open at first
 * render, and phone, when not blank, adds call and chat buttons.
 */
class ActivityPanel(
    val userId: Int,
    val companyId: Int,
    var startPanel: String = "",
    var phone: String = "",
) : Page() {

    /** An activity's panel opened with [startPanel] shown; the flags are not read. */
    constructor(userId: Int, companyId: Int, flags: Int, startPanel: String) : this(userId, companyId, startPanel)

    /**
     * Company used for the record link in openInOdoo; zero or below means companyId is used
     * instead.
     */
    var recordCompanyId = 0

    /**
     * Set by build; every other method reads it, so build must run before render, api or
     * runAction.
     */
    lateinit var host: Navigator

    lateinit var kit: UiKit

    /**
     * True from the start of a write until it fails; a successful write leaves it set because the
     * panel navigates back.
     */
    var busy = false

    /** FileSource's name for busy. */
    var inFlight: Boolean
        get() = busy
        set(value) { busy = value }

    /**
     * The activity from the last successful read, which the cancel section's Keep it button draws
     * again.
     */
    var loaded: ActivityRow? = null

    /**
     * When blank, render looks the name up in the session's companies.
     */
    var companyName = ""

    /**
     * Lazy because it needs host.context, which exists only once build has assigned host.
     */
    val content: LinearLayout by lazy {
        LinearLayout(host.context).apply { orientation = LinearLayout.VERTICAL }
    }

    /**
     * Taken once when the panel is made, so the status, the chip label and the reschedule choices
     * are all measured from that moment, not from when they are tapped.
     */
    var now: Moment = DateTimes.at(Instant.now(), ZoneId.systemDefault())

    override fun getTitle(): String
        = "Activity"

    override fun build(host: Navigator): View {
        this.host = host
        kit = UiKit(host.context, 2)
        // Placeholder until the read finishes; render's removeAllViews and the failure branch both
        // clear it.
        content.addView(kit.muted("Loading the activity…", 12f))
        host.scope.launch {
            runCatching { withContext(Dispatchers.IO) { Activity.read(api(), userId, companyId) } }
                .onSuccess { activity ->
                    if (activity == null) {
                        // No open activity means there is nothing to show, so the message goes
                        // into the title and the screen closes.
                        host.setTitle("You have no open activity.")
                        host.finish()
                    } else {
                        loaded = activity
                        render(activity)
                    }
                }
                .onFailure {
                    content.removeAllViews()
                    content.addView(kit.banner(DesignSettings.palette().warnBg, errorMessage(it)))
                }
        }
        // The returned view wraps content, so later changes to content show without building
        // again.
        val panel = ScrollView(host.context)
        panel.addView(content)
        return panel
    }

    /**
     * render, the user picker and runAction all get their client through this on each call, from
     * host.client and companyId.
     */
    internal fun api(): OdooClient = CompanyContext.apply(host.client, companyId)

    /**
     * Uses the exception's own message where there is one, and the fixed sentence only when the
     * error carries no message or a blank one.
     */
    private fun errorMessage(error: Throwable): String =
        (error as? ApiException)?.message?.takeUnless { it.isBlank() }
            ?: error.message?.takeUnless { it.isBlank() }
            ?: "Something went wrong. Nothing was changed."

    /**
     * Starts by clearing content, so each call redraws the whole screen: the card, the command
     * row, and at most one section chosen by startPanel.
     */
    fun render(activity: ActivityRow) {
        val c = host.context
        content.removeAllViews()
        val status: ActivityStatus = activity.status(now)
        val card = kit.card(DesignSettings.palette().card)

        val top = kit.row()
        val heading = kit.text(
            IconEmoji.iconFor(activity.icon, activity.category) + "  " + activity.type.ifEmpty { "Activity" },
            12f,
            DesignSettings.palette().muted,
            true,
        )
        heading.maxLines = 1
        heading.ellipsize = TextUtils.TruncateAt.END
        top.addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val chipLabel = activity.statusLabel(now)
        // Colours follow the status's declaration position: the first constant gets danger
        // colours, the second warn colours, and every later one neutral.
        val fill = when (status.ordinal) {
            0 -> DesignSettings.palette().dangerBg
            1 -> DesignSettings.palette().warnBg
            else -> DesignSettings.palette().neutralBg
        }
        val ink = when (status.ordinal) {
            0 -> DesignSettings.palette().danger
            1 -> DesignSettings.palette().warn
            else -> DesignSettings.palette().neutral
        }
        val chip = kit.chip(fill, ink, chipLabel)
        val chipParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        chipParams.marginStart = dpToPx(c, 8)
        top.addView(chip, chipParams)
        card.addView(top)

        val summary = kit.text(activity.summary, 16f, DesignSettings.palette().text, true)
        val summaryParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        summaryParams.topMargin = dpToPx(c, 6)
        card.addView(summary, summaryParams)

        // The label is shown in front of the record name, and the same text is read out by the
        // link's content description.
        val name = ModelLabels.label(activity.resId, activity.resModel)
        val record = kit.link("$name  ${activity.recordName}") { openInOdoo(activity) }
        record.minHeight = dpToPx(c, 48)
        record.gravity = Gravity.CENTER_VERTICAL
        record.contentDescription = "Open $name ${activity.recordName} in Odoo"
        card.addView(record)

        // Without a known company name, look it up among the session's companies.
        var company = companyName
        // Any failure in the session lookup leaves the name empty, and it is then left out of the
        // detail line.
        if (company.isBlank()) {
            company = runCatching {
                CompanyContext.session?.let { session ->
                    session.checkOpen()
                    session.profile?.companies?.firstOrNull {
                        // A companyId of 0 matches the session's active company instead of an
                        // exact id.
                        it.id == companyId || (companyId == 0 && it.id == CompanyContext.activeCompanyId())
                    }?.name
                }
            }.getOrNull() ?: ""
        }

        // Odoo sends "false" for an empty date; anything unparseable is shown as it came.
        val due = activity.dueDate
        val lang = Formatter.lang ?: Lang.DEFAULT
        // A value of ten characters or more has its first ten parsed, so a date followed by a time
        // keeps only the date; a shorter value or a failed parse falls back to the raw text below.
        val dueDate = due?.trim()
            ?.takeUnless { it.length < 10 || it == "false" }
            ?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        val dueText = dueDate?.format(Formatter.dateFormatter(lang.dateFormat))
            ?: (due ?: "").takeUnless { it == "false" }
            ?: ""
        val assignee = activity.createdFor.takeUnless { it.isBlank() }
        // Missing pieces are null and dropped here, and blank ones such as an empty due text are
        // dropped before joining with " · ", so no stray separator is left.
        val parts = listOf(
            dueText,
            status.label,
            assignee?.let { "for $it" },
            company.takeUnless { it.isBlank() },
        ).filterNotNull()
        card.addView(kit.muted(parts.filter { it.isNotBlank() }.joinToString(" · "), 12f))

        // The note is shown only when text is left after markup and code markers are removed; a
        // note of bare tags gets no divider either.
        if (stripCodeMarkers(htmlToText(activity.note)).isNotEmpty()) {
            val rule = View(c)
            rule.setBackgroundColor(DesignSettings.palette().divider)
            val ruleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            ruleParams.topMargin = UiHelpers.applyDimension(c, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()
            ruleParams.bottomMargin = UiHelpers.applyDimension(c, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()
            card.addView(rule, ruleParams)
            card.addView(kit.text(stripCodeMarkers(htmlToText(activity.note)), 13f, DesignSettings.palette().text, false))
        }

        // Without write access the command row keeps only the note, more and contact buttons, and
        // no action section is drawn.
        if (!activity.canWrite) {
            card.addView(kit.banner(DesignSettings.palette().warnBg, "You can read this activity but not change it."))
        }
        content.addView(card)

        val commands = FlowLayout(c)
        if (activity.canWrite) {
            // Each of these buttons only changes startPanel and redraws, so the matching section
            // appears below the row and replaces any other open section.
            val markDone = ButtonFactory.primary(c, "Mark done", ButtonSize.COMPACT) {
                startPanel = "done"
                render(activity)
            }
            widenPadding(markDone)
            commands.addView(markDone)
            val reschedule = ButtonFactory.secondary(c, "Reschedule") {
                startPanel = "resched"
                render(activity)
            }
            widenPadding(reschedule)
            commands.addView(reschedule)
        }
        // A blank phone hides both contact buttons.
        if (!phone.isBlank()) {
            commands.addView(IconButtons.make(c, R.drawable.ic_phone, "Call $phone") {
                c.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            })
            commands.addView(IconButtons.make(c, R.drawable.ic_chat, "WhatsApp $phone") {
                // Only the digits of the number go into the chat link, so a plus sign, spaces and
                // dashes are dropped.
                c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + phone.filter { it.isDigit() })))
            })
        }
        commands.addView(IconButtons.make(c, R.drawable.ic_edit, "Add note") { openInOdoo(activity) })
        commands.addView(IconButtons.make(c, R.drawable.ic_more, "More: open in Odoo, edit, assign, cancel") {
            // The menu is anchored to the whole command row; Assign and Cancel are added only with
            // write access.
            val more = PopupMenu(c, commands)
            more.menu.add("Open in Odoo").setOnMenuItemClickListener {
                openInOdoo(activity)
                true
            }
            if (activity.canWrite) {
                more.menu.add("Assign").setOnMenuItemClickListener {
                    startPanel = "assign"
                    render(activity)
                    true
                }
                more.menu.add("Cancel").setOnMenuItemClickListener {
                    startPanel = "cancel"
                    render(activity)
                    true
                }
            }
            more.show()
        })
        // The negative end margin pulls the row edge to edge against its end padding.
        commands.setPaddingRelative(0, 0, dpToPx(c, 6), 0)
        val commandParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        commandParams.topMargin = dpToPx(c, 4)
        commandParams.bottomMargin = dpToPx(c, 4)
        commandParams.marginEnd = -dpToPx(c, 6)
        content.addView(commands, commandParams)

        // A startPanel given to the constructor has no effect when the activity cannot be written.
        if (activity.canWrite) {
            when (startPanel) {
                "assign" -> {
                    val section = kit.section()
                    section.addView(kit.text("Assign to someone else", 14f, DesignSettings.palette().text, true))
                    section.addView(kit.muted("They get Odoo's notification, like in the web client.", 12f))
                    // The picker is given a loader for assignable users and a callback that
                    // assigns the chosen one through runAction.
                    val picker = UserPicker(
                        host.context,
                        host.scope,
                        { Activity.assignableUsers(api()) },
                        { user -> runAction("Assigned to ${user.name}.") { api -> Activity.assign(api, activity, user.id) } },
                    )
                    section.addView(picker.view)
                    content.addView(section)
                }

                "cancel" -> {
                    val section = kit.section()
                    section.addView(
                        kit.banner(
                            DesignSettings.palette().warnBg,
                            "Cancel \"${activity.summary}\"? It is deleted and no note is left in the chatter. Use Done instead if it was done.",
                        ),
                    )
                    val buttons = kit.row()
                    buttons.addView(kit.button("Cancel it", { runAction("Cancelled.") { api -> Activity.cancel(api, activity) } }, true))
                    buttons.addView(kit.button("Keep it", {
                        // Clearing startPanel and drawing the loaded activity again closes the
                        // section without a write.
                        startPanel = ""
                        loaded?.let { render(it) }
                    }, false))
                    section.addView(buttons)
                    content.addView(section)
                }

                "done" -> {
                    val section = kit.section()
                    section.addView(kit.text("Mark as done", 14f, DesignSettings.palette().text, true))
                    val label = ModelLabelMapper.singular(activity.resModel).lowercase()
                    section.addView(kit.muted("Odoo adds a \"done\" note to the $label's chatter and removes the activity.", 12f))
                    val feedback = textField(kit.context, "What was done? (optional feedback)", InputType.TYPE_CLASS_TEXT, 3)
                    section.addView(feedback)
                    val buttons = FlowRow(host.context, 6, 1)
                    // The two buttons differ only in the last argument to markDone, false for Done
                    // and true for Done, next; both send the feedback as typed, which may be
                    // empty.
                    buttons.addView(kit.button("Done", {
                        runAction("Marked as done.") { api -> Activity.markDone(api, activity, feedback.text.toString(), false) }
                    }, true))
                    buttons.addView(kit.button("Done, next", {
                        runAction("Marked as done.") { api -> Activity.markDone(api, activity, feedback.text.toString(), true) }
                    }, false))
                    section.addView(buttons)
                    section.layoutParams
                    content.addView(section)
                }

                "resched" -> {
                    val section = kit.section()
                    section.addView(kit.text("Move the due date", 14f, DesignSettings.palette().text, true))
                    // The choices count from now's date. Next Monday is always after today, so on
                    // a Monday it gives the Monday seven days later, not today.
                    val today = now.date
                    val row = LinearLayout(host.context)
                    row.orientation = LinearLayout.HORIZONTAL
                    val choices = listOf(
                        "Today" to today,
                        "Tomorrow" to today.plusDays(1),
                        "In 3 days" to today.plusDays(3),
                        "Next Monday" to today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)),
                        "In 1 week" to today.plusWeeks(1),
                    )
                    for ((label, date) in choices) {
                        val chipContext = host.context
                        val choice = TextView(chipContext)
                        choice.text = label
                        TextStyles.body(choice, 14f)
                        choice.isClickable = true
                        choice.isFocusable = true
                        ThemedViews.pill(choice, false, true)
                        choice.setOnClickListener { rescheduleTo(activity, date) }
                        row.addView(choice)
                    }
                    val scroller = HorizontalScrollView(host.context)
                    scroller.isHorizontalScrollBarEnabled = false
                    row.setPadding(0, 0, 0, UiHelpers.applyDimension(host.context, TypedValue.COMPLEX_UNIT_DIP, 6f).toInt())
                    scroller.addView(row)
                    section.addView(scroller)
                    val custom = textField(kit.context, "YYYY-MM-DD", InputType.TYPE_CLASS_DATETIME, 1)
                    // The field starts with the due date's raw text, which may include a time part
                    // that the save parse would not accept.
                    custom.setText(activity.dueDate)
                    section.addView(custom)
                    section.addView(kit.button("Save date", {
                        // Only a plain ISO date is accepted; text that fails to parse does nothing
                        // and shows no message.
                        val date = runCatching { LocalDate.parse(custom.text.toString().trim()) }.getOrNull()
                        if (date != null) rescheduleTo(activity, date)
                    }, true))
                    content.addView(section)
                }

                else -> {}
            }
        }
    }

    /**
     * The confirmation shows the date in the user's language's date format, or the default
     * language's when none is set.
     */
    fun rescheduleTo(activity: ActivityRow, date: LocalDate) {
        val lang = Formatter.lang ?: Lang.DEFAULT
        val formatted = date.format(Formatter.dateFormatter(lang.dateFormat))
        runAction("Moved to $formatted.") { api -> Activity.reschedule(api, activity, date) }
    }

    /** Draws [activity] again with the panel [startPanel] names (the row menu's Assign / Cancel). */
    fun showActivity(activity: ActivityRow) = render(activity)

    fun openInOdoo(activity: ActivityRow) {
        val client = host.client
        // Takes recordCompanyId when it is positive, otherwise companyId, for the company in the
        // record link.
        val target = recordCompanyId.takeIf { it > 0 }
        host.openUrl(client.recordUrl(activity.resId, target ?: companyId, activity.resModel))
    }

    /** [runAction] with a write that works through the activity repository. */
    fun runAction(confirmation: String, action: ActionCallback) = runAction(confirmation) { api -> action(ActivityRepository(api)) }

    // Runs one write at a time; a second tap while busy is ignored.
    fun runAction(confirmation: String, action: (OdooClient) -> Any?) {
        // busy is checked and set on the calling thread before the coroutine starts, so a second
        // tap made during a write returns here.
        if (busy) return
        busy = true
        host.scope.launch {
            runCatching { withContext(Dispatchers.IO) { action(api()) } }
                .onSuccess {
                    host.setTitle(confirmation)
                    host.finish()
                }
                .onFailure {
                    // Clearing busy allows a retry; each failure adds a new banner at the end of
                    // content without removing earlier ones.
                    busy = false
                    content.addView(kit.banner(DesignSettings.palette().warnBg, errorMessage(it)))
                }
        }
    }

    /**
     * Sets start and end padding to 10dp each and keeps the button's top and bottom padding.
     */
    fun widenPadding(button: ChipButton) {
        val start = UiHelpers.applyDimension(host.context, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt()
        val top = button.paddingTop
        button.setPaddingRelative(
            start,
            top,
            UiHelpers.applyDimension(host.context, TypedValue.COMPLEX_UNIT_DIP, 10f).toInt(),
            button.paddingBottom,
        )
    }
}

/** The status in the plan screen's words (the same three lists). */
private val ActivityStatus.label: String get() = ActivityFilter.valueOf(name).label

/** The screen is done: back to the one before. */
internal fun Navigator.finish() = back()

/**
 * Converts whole dp to pixels with the design settings' conversion for this context.
 */
private fun dpToPx(c: android.content.Context, dp: Int): Int = DesignSettings.dpToPixels(c, dp)

/** A text field with [hint], of [inputType], [lines] lines high. */
private fun textField(c: android.content.Context, hint: String, inputType: Int, lines: Int): android.widget.EditText =
    ThemedViews.createEditTextWithDefaults(c, hint, inputType, lines)
