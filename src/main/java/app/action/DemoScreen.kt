/*
 * Runs a three-step practice flow over sample data. First the user picks a sample chat and taps a
 * mock plus button. Next they review the fields extracted from that chat along with a follow-up
 * suggestion. Last they see a pretend follow-up list with Done, +1 day and a timed Undo. All state
 * lives in the mutable fields below, which callbacks such as DemoAction change before calling
 * render; render then discards every child of body and rebuilds the current step from those
 * fields. build must run first because it sets host and body, which render reads.
 */
package app.action

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.address.LeadExtractor
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.dispatch.TaggedRunnable
import app.rules.DemoChat
import app.rules.DemoLead
import app.rules.FollowUpSuggestion
import app.rules.FollowUpSuggestions
import app.rules.LeadBook
import app.rules.OrderComparator
import app.rules.formatDateTime
import app.rules.formatRelativeDate
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui3.HeaderBar
import app.ui3.StepIndicatorView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.TaskRunner
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.ui3.InitialsAvatar
import app.ui3.ChipGroupView
import app.util.DesignSettings
import app.util.ButtonFactory
import app.util.IconViewFactory
import com.synoria.capture.R
import app.media.UiHelpers
import java.time.LocalDate
import java.time.ZonedDateTime

class DemoScreen : Page() {
    /**
     * Assigned in build and read by render for its context, so render must not run before build.
     */
    lateinit var host: Navigator
    /**
     * Content area of the header wrapper; render removes all of its children before drawing the
     * current step.
     */
    lateinit var body: LinearLayout
    /**
     * 0 draws the chat, 1 the capture form, and any other value the follow-up list.
     */
    var step: Int = 0
    /**
     * Follow-up chosen on the capture step; its id marks the chosen time in FollowUpView and a
     * Success banner repeats it. DemoAction kind 2 resets it to null.
     */
    var scheduled: FollowUpSuggestion? = null
    /**
     * Lead from the last sample save; while set and resultMessage is null, the list step shows the
     * Saved banner and possibly Undo.
     */
    var selectedLead: DemoLead? = null
    /**
     * Text of an undo outcome; once non-null, the list step shows it in a Done banner instead of
     * the Saved one.
     */
    var resultMessage: String? = null
    /**
     * Seconds shown on the Undo button; the button is drawn only while this is above zero.
     */
    var undoSeconds: Int = 0
    /**
     * Holds the sample leads, the last save (selected), a clock and the date used to filter the
     * list, built with today's date when the screen is created.
     */
    val model: LeadBook = LeadBook(LocalDate.now())
    /**
     * Sample chat in use, starting with the first entry of LeadBook.samples; its index picks the
     * selected chip.
     */
    var currentSample: DemoChat = LeadBook.samples[0] as DemoChat
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Removed from handler both by DemoAction's undo and by onHide.
     */
    val undoExpiry: TaggedRunnable = TaggedRunnable(16, this)

    /**
     * Stores host, wraps the page in a header bar whose content area becomes body, and draws the
     * current step before returning the wrapper.
     */
    override fun build(host: Navigator): View {
        this.host = host
        val wrapper = HeaderBar(
            host.getContext(), "Try the demo",
            MenuAction(host, 23)
        )
        body = wrapper.content
        render()
        return wrapper
    }

    fun render() {
        val context = host.getContext()
        body.removeAllViews()

        // The practice-mode banner heads every step.
        body.addView(
            ToneBanner(
                context, Tone.Info,
                "Practice mode",
                "Sample people and sample data. Nothing is sent to Odoo or anywhere else, and nothing is kept when you leave.",
                48
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                0
            )
        )

        // Three dots; Math.min clamps any step above 2 to the last dot, matching render's fallback
        // to the list.
        val stepView = StepIndicatorView(context, 3)
        stepView.setCurrent(Math.min(step, 2))
        body.addView(
            stepView,
            ContactViews.createLayoutParamsDefaults(
                -2,
                0, 24, context, 12
            )
        )

        // Any step other than 0 or 1 falls through to the follow-up list.
        when (step) {
            0 -> renderChat(context)
            1 -> renderCapture(context)
            else -> renderRemind(context)
        }
    }

    // ---- step 1: pick a chat, tap the plus ----

    private fun renderChat(context: Context) {
        // Step 0 draws two headed sections: first the chosen sample as chat bubbles, then the mock
        // plus button.
        val colors = DesignSettings.getThemeColorsFor(context)

        body.addView(
            TextStyles.createStyledText(
                context, "1. Someone writes to you", TextStyle2.Title3, colors.textPrimary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                16
            )
        )
        body.addView(
            TextStyles.createStyledText(
                context,
                "Pick a sample chat. In real life this is WhatsApp, Gmail or a web page on your phone.",
                TextStyle2.Subhead, colors.textSecondary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                4
            )
        )

        // One chip per sample chat, labelled with its language.
        val names = ArrayList<String?>(LeadBook.samples.size)
        // Chip order follows LeadBook.samples, so a chip's index is also its sample's index.
        for (sample in LeadBook.samples as List<DemoChat>) {
            names.add(sample.language)
        }
        // Only the chip at currentSample's index starts selected; indexOf gives -1 if
        // currentSample is not in samples, and then no chip is selected.
        body.addView(
            ChipGroupView(
                context, names,
                setOf(LeadBook.samples.indexOf(currentSample)),
                false,
                DemoCallback(this, 0)
            ),
            ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                8
            )
        )

        val chat = FrameLayout(context)
        // Holds the sample title, then one bubble per line of the chat.
        val bubbles = ToneLayout(context, null, 12, 2)
        bubbles.addView(
            TextStyles.createStyledText(
                context, currentSample.title, TextStyle2.SubheadStrong,
                colors.textSecondary
            )
        )
        for (line in currentSample.lines) {
            // The first part of each line decides the side: true bubbles align to the end in
            // accent-container colours, and false ones align to the start on the surface-variant
            // colour.
            val mine: Boolean = line.first as Boolean
            val message: String = line.second as String
            val bubble = TextStyles.createStyledText(
                context, message, TextStyle2.Body,
                if (mine) colors.onAccentContainer else colors.textPrimary
            )
            bubble.setBackground(
                ThemedViews.createDefaultRoundedDrawable(
                    context,
                    if (mine) colors.accentContainer else colors.surfaceVariant, 14, 0, 24
                )
            )
            bubble.setPaddingRelative(
                DesignSettings.dpToPixels(context, 12),
                DesignSettings.dpToPixels(context, 8),
                DesignSettings.dpToPixels(context, 12),
                DesignSettings.dpToPixels(context, 8)
            )
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = DesignSettings.dpToPixels(context, 8)
            lp.gravity = if (mine) Gravity.END else Gravity.START
            bubbles.addView(bubble, lp)
        }
        chat.addView(
            bubbles, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        body.addView(
            chat, ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 12
            )
        )

        body.addView(
            TextStyles.createStyledText(
                context, "2. Tap the purple + (just like on a real screen)",
                TextStyle2.Title3, colors.textPrimary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                20
            )
        )
        // Mock plus button: a 64 dp rounded accent surface with a 28 dp icon centred in it, whose
        // tap goes to ClickHandler kind 27.
        val plus = FrameLayout(context)
        plus.setBackground(
            ThemedViews.createRippleDrawable(
                colors.accent, 0x33FFFFFF, 0, context, 999
            )
        )
        ThemedViews.clipToRoundedOutline(plus)
        plus.setClickable(true)
        // Gives screen readers a label, since the button shows only an icon.
        plus.setContentDescription("Pretend plus button. Tap to capture this chat.")
        val mark: ImageView = IconViewFactory.createIcon(context, R.drawable.ic_plus, colors.onAccent, 28)
        plus.addView(
            mark, FrameLayout.LayoutParams(
                DesignSettings.dpToPixels(context, 28),
                DesignSettings.dpToPixels(context, 28), Gravity.CENTER
            )
        )
        plus.setOnClickListener(ClickHandler(27, this))
        val lp = LinearLayout.LayoutParams(
            DesignSettings.dpToPixels(context, 64),
            DesignSettings.dpToPixels(context, 64)
        )
        lp.topMargin = DesignSettings.dpToPixels(context, 12)
        lp.gravity = Gravity.CENTER_HORIZONTAL
        body.addView(plus, lp)
    }

    // ---- step 2: app extracts and fills ----

    private fun renderCapture(context: Context) {
        // Step 1 recomputes the extraction and the follow-up suggestion from currentSample on
        // every render; neither is stored on the screen.
        val colors = DesignSettings.getThemeColorsFor(context)
        val muted = colors.textSecondary
        val ink = colors.textPrimary

        val extracted = LeadExtractor.extract(currentSample.visibleText)
        val contact = extracted.company
        val name = extracted.name

        body.addView(
            TextStyles.createStyledText(
                context, "3. The form fills itself", TextStyle2.Title3, ink
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 16
            )
        )
        body.addView(
            TextStyles.createStyledText(
                context,
                "The app read the chat on your phone. Check it, fix anything wrong, then save.",
                TextStyle2.Subhead, muted
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                4
            )
        )

        // Each addRow adds a caption and a value view, so these five fields add ten views.
        val fields = ToneLayout(context, null, 0, 6)
        addRow(fields, context, colors, "Lead title", extracted.title)
        addRow(fields, context, colors, "Contact name", name)
        addRow(fields, context, colors, "Company", contact)
        addRow(fields, context, colors, "Phone", extracted.firstPhone())
        addRow(fields, context, colors, "E-mail", extracted.firstEmail())
        body.addView(
            fields, ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 12
            )
        )

        // The follow-up is addressed to the extracted name, falling back to the company when the
        // name is blank.
        val who = if (name.isBlank()) contact else name
        // Takes the chat text, the addressee and the current time; the boolean says whether a
        // phone number was found, and the last two arguments are passed as null.
        val suggestion = FollowUpSuggestions.suggest(
            currentSample.visibleText, who, ZonedDateTime.now(), !extracted.firstPhone().isBlank(), null, null
        )
        body.addView(
            TextStyles.createStyledText(
                context, "Follow-up, in one tap", TextStyle2.Title3, ink
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 20
            )
        )
        body.addView(
            TextStyles.createStyledText(
                context,
                "The app understood the day and time from the chat (also in Hindi and Gujarati). Tap a time to schedule it.",
                TextStyle2.Subhead, muted
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 4
            )
        )
        val row = FollowUpView(
            context,
            DemoCallback(this, 1)
        )
        // scheduled?.id is null when nothing is scheduled yet, so no time is marked.
        row.bind(suggestion, scheduled?.id)
        body.addView(
            row, ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 8
            )
        )
        // Copying into a local val lets the null check smart-cast it.
        val set = scheduled
        if (set != null) {
            body.addView(
                ToneBanner(
                    context, Tone.Success,
                    "Scheduled",
                    "${set.summary} - ${formatDateTime(
                        set.date,
                        set.time,
                        LocalDate.now()
                    )}",
                    48
                ), ContactViews.createLayoutParamsDefaults(
                    0,
                    0, 28, context, 8
                )
            )
        }

        // Save hands this screen and the extracted fields to TaskRunner kind 5.
        body.addView(
            ButtonFactory.primaryLabelButton(
                context, "Save (sample)", null,
                TaskRunner(
                    this,
                    5,
                    extracted
                )
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 16
            )
        )
        // Back is DemoAction kind 0, which sets step to 0 but keeps currentSample and scheduled.
        body.addView(
            ButtonFactory.textButton(
                context, "Back", null, DemoAction(
                    this,
                    0
                )
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 4
            )
        )
    }

    /**
     * Adds a caption with its value beneath it; blank or whitespace-only values show as "-", so
     * every field shows some value.
     */
    fun addRow(
        parent: ToneLayout,
        context: Context,
        colors: ThemeColors,
        label: String,
        value: String
    ) {
        val text = if (value.isBlank()) "-" else value
        parent.addView(
            TextStyles.createStyledText(
                context, label, TextStyle2.Caption,
                colors.textSecondary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                8
            )
        )
        parent.addView(
            TextStyles.createStyledText(
                context, text, TextStyle2.Body,
                colors.textPrimary
            )
        )
    }

    // ---- after saving: follow-up list with one-tap done / defer, and undo ----

    private fun renderRemind(context: Context) {
        // Step 2 draws a status banner, then the list of open follow-ups, then the Another sample
        // and Finish buttons.
        val colors = DesignSettings.getThemeColorsFor(context)

        val justSaved = selectedLead
        // The Saved banner shows while a save is fresh and no undo outcome exists. Once DemoAction
        // kind 1 sets resultMessage, or when nothing was saved, the else branch shows the Done
        // banner instead.
        if (justSaved != null && resultMessage == null) {
            body.addView(
                ToneBanner(
                    context, Tone.Success,
                    "Saved (sample)",
                    "\"${justSaved.name}\" is in the pretend Odoo below.",
                    48
                ), ContactViews.createLayoutParamsDefaults(
                    0,
                    0,
                    28,
                    context,
                    16
                )
            )
            // Undo shows only while the countdown is positive; DemoAction kind 1 sets it to zero
            // and stops undoExpiry.
            if (undoSeconds > 0) {
                body.addView(
                    ButtonFactory.secondaryLabelButton(
                        context,
                        AssistUtils.joinWithInt(undoSeconds, "Undo (", ")"),
                        null,
                        DemoAction(this, 1)
                    ),
                    ContactViews.createLayoutParamsDefaults(
                        0,
                        0,
                        28,
                        context,
                        8
                    )
                )
                body.addView(
                    TextStyles.createStyledText(
                        context,
                        "Every real save has this 6-second Undo. It removes only the record that save created.",
                        TextStyle2.Footnote, colors.textSecondary
                    ), ContactViews.createLayoutParamsDefaults(
                        0,
                        0,
                        28,
                        context, 4
                    )
                )
            }
        } else {
            body.addView(
                ToneBanner(
                    context, Tone.Success,
                    "Done",
                    resultMessage,
                    48
                ), ContactViews.createLayoutParamsDefaults(
                    0,
                    0, 28, context, 16
                )
            )
        }

        body.addView(
            TextStyles.createStyledText(
                context, "Today in the pretend Odoo",
                TextStyle2.Title3, colors.textPrimary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                20
            )
        )
        body.addView(
            TextStyles.createStyledText(
                context,
                "One button per row. Tap Done or +1 day.",
                TextStyle2.Subhead, colors.textSecondary
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0,
                28,
                context,
                4
            )
        )

        // Open follow-ups due today or earlier, sorted, then open leads without a date.
        val allLeads = model.leads as ArrayList<DemoLead>
        // Keeps only open leads that have a due date on or before model.today; leads due after
        // that date are not listed at all.
        val dated = ArrayList<DemoLead>()
        for (lead in allLeads) {
            val due = lead.due
            if (!lead.done && due != null && !due.isAfter(model.today)) dated.add(lead)
        }
        // sortedWith returns a new list in the order set by OrderComparator(3), leaving
        // model.leads unchanged.
        val sorted = dated.sortedWith(OrderComparator(3))
        val undated = ArrayList<DemoLead>()
        for (lead in allLeads) {
            if (!lead.done && lead.due == null) undated.add(lead)
        }
        // Undated open leads always follow the dated ones, in their model.leads order.
        val ordered = sorted + undated

        val list = ToneLayout(context, null, 8, 2)
        // With no open lead to show, the list holds a single caught-up line.
        if (ordered.isEmpty()) {
            val empty = TextStyles.createStyledText(
                context,
                "All caught up.", TextStyle2.Body, colors.textPrimary
            )
            empty.setPadding(
                DesignSettings.dpToPixels(context, 8),
                DesignSettings.dpToPixels(context, 12),
                DesignSettings.dpToPixels(context, 8),
                DesignSettings.dpToPixels(context, 12)
            )
            list.addView(empty)
        }
        for (i in ordered.indices) {
            val lead = ordered[i]
            // A divider goes between rows but never before the first; its 52 dp start inset equals
            // the 40 dp avatar plus the avatar's 12 dp end margin.
            if (i > 0) {
                val divider = View(context)
                divider.setBackgroundColor(colors.divider)
                val dlp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1
                )
                dlp.setMarginStart(
                    UiHelpers.dpToPx(
                        context, 1,
                        DemoScreen.DIVIDER_INSET_DP.toFloat()
                    ).toInt()
                )
                list.addView(divider, dlp)
            }

            val rowContext = host.getContext()
            val rowColors = DesignSettings.getThemeColorsFor(rowContext)
            val row = AssistUtils.createLinearLayout(rowContext, 0, 16)
            row.setMinimumHeight(DesignSettings.dpToPixels(rowContext, 64))
            row.setPaddingRelative(
                DesignSettings.dpToPixels(rowContext, 4),
                DesignSettings.dpToPixels(rowContext, 8),
                0,
                DesignSettings.dpToPixels(rowContext, 8)
            )
            val nextStep = lead.activity
            // The contact is shown for both the avatar initials and the heading, with the lead
            // name as the fallback when the contact is blank.
            val initialsFrom = if (lead.contact.isBlank()) lead.name else lead.contact
            val avatar = InitialsAvatar(40, rowContext, initialsFrom)
            val alp = LinearLayout.LayoutParams(
                DesignSettings.dpToPixels(rowContext, 40),
                DesignSettings.dpToPixels(rowContext, 40)
            )
            alp.setMarginEnd(DesignSettings.dpToPixels(rowContext, 12))
            row.addView(avatar, alp)

            val texts = AssistUtils.createGroup(rowContext, 1)
            val headingText = if (lead.contact.isBlank()) lead.name else lead.contact
            val heading = TextStyles.createStyledText(
                rowContext, headingText, TextStyle2.Headline, rowColors.textPrimary
            )
            heading.setMaxLines(1)
            texts.addView(heading)

            // The status text compares against LocalDate.now(), while the filter above used
            // model.today.
            val today = LocalDate.now()
            val due = lead.due
            val status: String
            if (due == null) {
                status = "No next step"
            } else if (due.isBefore(today)) {
                val action = if (nextStep.isBlank()) "Follow up" else nextStep
                // For example, a due date three days before today gives today.toEpochDay() -
                // due.toEpochDay() = 3, so a blank activity reads "Follow up · 3 days overdue".
                status = action + " \u00b7 " + (today.toEpochDay() - due.toEpochDay()) + " days overdue"
            } else if (due == today) {
                status = (if (nextStep.isBlank()) "Follow up" else nextStep) + " \u00b7 due today"
            } else {
                val action = if (nextStep.isBlank()) "Follow up" else nextStep
                status = action + " \u00b7 " + formatRelativeDate(due, today)
            }
            // Overdue text uses the danger colour; text for leads due today or later uses the
            // secondary colour.
            val statusView = TextStyles.createStyledText(
                rowContext, status, TextStyle2.Footnote,
                if (due != null && due.isBefore(today)) rowColors.danger else rowColors.textSecondary
            )
            statusView.setMaxLines(2)
            texts.addView(statusView)
            // Zero width with weight 1 lets the texts take whatever width the avatar and buttons
            // leave.
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))

            // Leads without a due date get no buttons, only the No next step status.
            if (due != null) {
                // Done and +1 day go to LeadRowAction for this lead, with kinds 1 and 0.
                val done = ButtonFactory.secondaryLabelButton(
                    rowContext, "Done", R.drawable.ic_check, LeadRowAction(this, lead, 1)
                )
                val blp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                blp.setMarginStart(DesignSettings.dpToPixels(rowContext, 8))
                row.addView(done, blp)
                row.addView(
                    ButtonFactory.textButton(rowContext, "+1 day", null, LeadRowAction(this, lead, 0))
                )
            }
            list.addView(row)
        }
        body.addView(
            list, ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 8
            )
        )

        // Another sample is DemoAction kind 2, which clears scheduled, selectedLead and
        // resultMessage and returns to step 0. Finish is kind 3, which calls host.back.
        body.addView(
            ButtonFactory.primaryLabelButton(
                context, "Another sample", null,
                DemoAction(this, 2)
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 16
            )
        )
        body.addView(
            ButtonFactory.textButton(
                context, "Finish", null, DemoAction(this, 3)
            ), ContactViews.createLayoutParamsDefaults(
                0,
                0, 28, context, 4
            )
        )
    }

    override fun getTitle(): String
        = "Try the demo"

    /**
     * Removes any pending post of undoExpiry, so it does not run once the page is hidden.
     */
    override fun onHide() {
        handler.removeCallbacks(undoExpiry)
    }

    companion object {
        /**
         * Start inset of the row dividers, in dp.
         */
        private const val DIVIDER_INSET_DP = 52
    }
}
