/*
 * A page that shows one of two screens, picked by mode: mode 0 shows the custom record types
 * settings with a JSON import form, and any other mode shows the Today list. build sets up the
 * shared fields for the chosen mode and does the first render. Those fields are host, runner and
 * the body container that both renderers clear and refill. host holds a different type in each
 * mode, so refresh may only run outside mode 0, and renderRecordTypes, kit, close and reload only
 * in mode 0. The Today list draws from a cached day summary and groups its items by TaskBucket,
 * with optional bulk-move buttons above the overdue group.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.action.NavigationAction
import app.action.RefreshAction
import app.action.TodaySection
import app.dispatch.AppServices
import app.activity2.TaskBucket
import app.calls.ActionRunnable2
import app.calls.NavAction
import app.form.AppSettings
import app.ui3.HeaderBar
import app.ui3.TaskRunner
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import app.util.ListUtils
import app.util.LoadingViews
import app.util.RelativeTimeText
import app.util.SettingsPrefs
import app.util.TodayRows
import app.view.ViewUtils
import com.synoria.capture.R
import app.media.UiHelpers
import schedule.ScheduleBuilder
import java.time.LocalDate
import java.time.ZoneId

/**
 * Screen that shows either the extra record types settings (mode 0) or the
 * Today list (any other mode).
 */
class TabScreen(private val mode: Int) : Page() {
    /**
     * Set only inside build, so calling refresh or renderRecordTypes before build throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var body: LinearLayout
    /**
     * Typed Any so one field serves both modes; refresh casts it to Navigator and
     * renderRecordTypes and kit cast it to WidgetKit, so running the wrong mode's method throws
     * ClassCastException.
     */
    private lateinit var host: Any   // WidgetKit in mode 0, Navigator otherwise
    /**
     * Created in build, around the kit in mode 0 and around a RefreshAction otherwise; rows and
     * the import form's payload view come from it.
     */
    private lateinit var runner: PageRunner

    override fun getTitle(): String = when (mode) {
        0 -> "Extra record types"
        else -> "Today"
    }

    /**
     * Each branch assigns host, runner and body before its first render call, because the
     * renderers read all three.
     */
    override fun build(navigator: Navigator): View = when (mode) {
        0 -> {
            val ui = WidgetKit(navigator.context)
            host = ui
            // The flag makes the shared preferences load once, so later builds of this page reuse
            // the same prefs object.
            if (!SettingsPrefs.initialized) {
                SettingsPrefs.prefs = navigator.context.getSharedPreferences("settings", 0)
                SettingsPrefs.initialized = true
            }
            AppSettings.init(navigator.context)
            runner = PageRunner(navigator, ui)
            // The page returns section.primary as its root view, while the list below goes into
            // section.secondary.
            val section = ui.createSection("Extra record types", NavAction(navigator, 13), true)
            body = section.secondary
            renderRecordTypes()
            section.primary
        }
        else -> {
            val ctx = navigator.context
            AppServices.init(ctx)
            host = navigator
            runner = PageRunner(navigator, RefreshAction(this, 2))
            val header = HeaderBar(
                ctx = ctx,
                title = "Today",
                onBack = { NavigationAction(navigator, 3)() },
                trailing = ListUtils.singletonListOf(
                    IconButtons.createIconButton(ctx, R.drawable.ic_clock, "Refresh",
                        DesignSettings.getThemeColorsFor(ctx).textPrimary,
                        TaskRunner(navigator, 17, this))),
            )
            // The Today content renders inside the header's content area, below the bar with its
            // back and refresh buttons.
            body = header.content
            // Renders at once from whatever summary is cached, then asks TodaySection to reload
            // for the current account key with a RefreshAction on this page.
            refresh()
            TodaySection.refresh(navigator, AppServices.accountKey(), RefreshAction(this, 3), false)
            header
        }
    }

    override fun onShow() {
        when (mode) {
            // Only mode 1 re-renders on show; the isInitialized check skips the case where onShow
            // runs before build has set body.
            1 -> if (::body.isInitialized) refresh()
            else -> {}
        }
    }

    fun refresh() {
        // host0 is the Navigator; the local host declared below is the account key string and
        // hides the field for the rest of this method.
        val host0 = host as Navigator; val ctx = host0.context
        val c = DesignSettings.getThemeColorsFor(ctx)            // theme colors
        val footnote = c.textSecondary
        body.removeAllViews()
        val host = AppServices.accountKey()
        // An empty account key means no connection, so only the "not connected" block is shown and
        // nothing is loaded.
        if (host.isEmpty()) {
            val empty = ToneLayout(ctx, paddingDp = 0)
            empty.addView(BlockLayout(ctx, R.drawable.ic_cloud,
                "Odoo is not connected", "Connect Odoo to see your day.", null, null))
            body.addView(empty); return
        }
        // With no cached summary, a key listed in pendingHosts gets a warning banner with a retry
        // button; any other key gets a spinner and a reload request. Both paths return before the
        // list is drawn.
        val summary = AppServices.dayCounterStore.loadCached(host)
        if (summary == null) {
            if (host in TodaySection.pendingHosts) {
                val banner = ToneBanner(ctx,
                    Tone.Warning, "Could not read Odoo just now.", null, "Try again",
                    { TaskRunner(host, 16, this)() })
                body.addView(banner, LinearLayout.LayoutParams(-1, -2)); return
            }
            body.addView(LoadingViews.createLoadingView(ctx, 4))
            TodaySection.refresh(host0, host, RefreshAction(this, 0), false); return
        }
        val saved = summary.asOf; val items = summary.items
        body.addView(TextStyles.createStyledText(ctx, RelativeTimeText.summarizeActivity(summary),
            TextStyle2.Title3, c.textPrimary))
        // 900_000 ms is 15 minutes, so a summary saved 20 minutes ago gets a "Last updated"
        // footnote and one saved 5 minutes ago does not.
        if (System.currentTimeMillis() - saved > 900_000L)
            body.addView(TextStyles.createStyledText(ctx,
                "Last updated " + RelativeTimeText.formatRelativeTime(System.currentTimeMillis(), saved,
                    ZoneId.systemDefault()) + ".", TextStyle2.Footnote, footnote),
                LinearLayout.LayoutParams(-1, -2).also {
                    it.topMargin = DesignSettings.dpToPixels(ctx, 4)
                })
        // Each note becomes its own Info banner with an 8 dp gap above it.
        summary.notes.forEach {
            body.addView(ToneBanner(ctx, Tone.Info, it),
                LinearLayout.LayoutParams(-1, -2).also {
                    it.topMargin = UiHelpers.dpToPx(ctx, 1, 8f).toInt()
                })
        }
        // A summary with no items shows the sun block and returns, so no bucket headings appear.
        if (items.isEmpty()) {
            val ok = ToneLayout(ctx, paddingDp = 0)
            ok.addView(BlockLayout(ctx, R.drawable.ic_sun,
                "Nothing needs you right now",
                "New follow-ups, missed calls and quiet leads show up here.", null, null))
            body.addView(ok, LinearLayout.LayoutParams(-1, -2).also {
                it.topMargin = UiHelpers.dpToPx(ctx, 1, 16f).toInt()
            }); return
        }
        // Groups follow the enum's declaration order and empty buckets are skipped. A bucket with
        // 4 items gets the heading label plus " (4)".
        for (bucket in TaskBucket.values()) {
            val group = items.filter { it.kind == bucket }; if (group.isEmpty()) continue
            body.addView(TextStyles.createStyledText(ctx, bucket.label + " (" + group.size + ")", TextStyle2.SubheadStrong,
                footnote).also { ViewUtils.setHeading(it, true) },
                LinearLayout.LayoutParams(-1, -2).also { it.topMargin = UiHelpers.dpToPx(ctx, 1, 20f).toInt()
                    it.bottomMargin = UiHelpers.dpToPx(ctx, 1, 6f).toInt() })

            // Only the overdue group can get the move buttons, placed between its heading and its
            // card.
            if (bucket == TaskBucket.OVERDUE) {
                val onMoved = RefreshAction(this, 1)
                val today = summary.today
                // Activity ids of overdue items mapped to their past due dates.
                val dueDates = LinkedHashMap<Int, LocalDate>()
                // An item is kept only if it is overdue, has a positive activityId and is due
                // strictly before summary.today. putIfAbsent keeps the first due date for each id,
                // so an activity listed twice counts once, and insertion order is kept.
                items.forEach { item ->
                    if (item.kind == TaskBucket.OVERDUE && item.activityId > 0) {
                        val due = item.due
                        if (due != null && due.isBefore(today)) {
                            dueDates.putIfAbsent(item.activityId, due)
                        }
                    }
                }
                // An empty map becomes null, so the size check below has a single case to handle.
                val moveSet = if (dueDates.isEmpty()) null else dueDates
                // The move buttons appear only when moveSet holds at least 3 entries. With
                // 2 overdue activities no buttons are shown; with 25, the label reads "Move all 25
                // overdue to today".
                val movable = if (moveSet == null || moveSet.size < 3) null else moveSet
                if (movable != null) {
                    val dates = movable; val hostContext = host0.context
                    body.addView(
                        LinearLayout(hostContext).also { col -> col.orientation = 1
                        col.addView(
                            ButtonFactory.textButton(hostContext,
                                "Move all " + dates.size + " overdue to today", R.drawable.ic_clock,
                                ScheduleBuilder(host0, col, movable, summary, onMoved, 0)),
                            LinearLayout.LayoutParams(-1, -2))
                        // The spread button is added only for 11 or more activities; both buttons
                        // get the same map, summary and onMoved callback and differ only in the
                        // final ScheduleBuilder argument.
                        if (dates.size > 10)
                            col.addView(
                                ButtonFactory.textButton(hostContext,
                                    "Spread them: 10 a day from today", R.drawable.ic_calendar,
                                    ScheduleBuilder(host0, col, movable, summary, onMoved, 1)),
                                LinearLayout.LayoutParams(-1, -2).also { lp ->
                                    lp.topMargin = UiHelpers.dpToPx(hostContext, 1, 2f).toInt() }) },
                        LinearLayout.LayoutParams(-1, -2))
                }
            }
            // Rows after the first get a 1 px separator above them, inset 52 dp from the start
            // edge.
            val card = ToneLayout(ctx, paddingDp = 8)
            group.forEachIndexed { i, it->
                if (i > 0) card.addView(View(ctx).also { it.setBackgroundColor(c.separator) },
                    LinearLayout.LayoutParams(-1, 1).also { lp ->
                        lp.setMarginStart(UiHelpers.dpToPx(ctx, 1, 52f).toInt()) })
                // Each row gets the page's runner, so actions taken from a row go through the same
                // PageRunner.
                card.addView(TodayRows.rowFor(host0, it, runner))
            }
            body.addView(card, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /** Renders the custom record types and the JSON import form into [body]. */
    private fun renderRecordTypes() {
        // Throws ClassCastException if called outside mode 0.
        val ui = host as WidgetKit
        val customs = AppSettings.settings.customModels
        body.removeAllViews()
        body.addView(
            ui.createFootnote(
                "Add record types of your own Odoo models. They appear in the type list after " +
                "the standard ones. System models (ir.*, res.users, res.groups, res.company, " +
                "mail.*, base.*) are always refused.",
                ui.colors.mutedText))
        (host as WidgetKit).addHeader(body, "Defined (" + customs.size + ")")
        // With no custom models the loop below adds nothing, so this footnote is the only content
        // under the "Defined (0)" header.
        if (customs.isEmpty())
            body.addView(ui.createFootnote("None yet.", ui.colors.mutedText))
        for (model in customs) {
            // Each row is at least 56 dp tall; its text column takes weight 1, so it fills the
            // width left beside the Remove link.
            val row = ui.createRow().also {
                it.minimumHeight = ui.dp(56) }
            val text = ui.createColumn()
            val label = ui.createText(model.label, 15f, ui.colors.primaryText, true)
            text.addView(label)
            text.addView(ui.createText(
                model.model + " · " + model.fields.size + " fields", 12.5f,
                ui.colors.mutedText, false))
            row.addView(text, ui.createLayoutParams(0, weight = 1f))
            // The Remove link passes the model to ActionRunner2 kind 6, the same kind that reload
            // names for re-rendering after a removal.
            row.addView(ui.createLinkRow("Remove", ActionRunner2(this, 6, model)))
            body.addView(row, ui.createLayoutParams())
        }
        ui.addHeader(body, "Add from JSON")
        val input = ui.createEditText("Paste the definition", lines = 8)
        body.addView(input, ui.createLayoutParams())
        // The status footnote starts empty and is handed to the Check & add runnable so it can
        // write its result there; it is placed below the button row.
        val status = ui.createFootnote("", ui.colors.mutedText)
        body.addView(ui.createRow().also { actions ->
            actions.addView(ui.createButton("Check & add", true, false,
                ActionRunnable2(input, status, this, 10)),
                ui.createLayoutParams(0, end = 8, weight = 1f))
            actions.addView(ui.createButton("Example", false, false,
                ActionRunner2(input, 7, this)),
                ui.createLayoutParams(0, weight = 1f))
        }, ui.createLayoutParams(top = 8))
        body.addView(status, ui.createLayoutParams())
        // The runner's payload view is added last, under the form; if the payload is not a
        // TextView, the cast throws.
        body.addView(runner.payload as TextView,
            ui.createLayoutParams())
    }

    // The record types page (mode 0) as its 'Check & add' (ActionRunnable2 10) uses it.
    /** The page's widget kit ([host] in mode 0). */
    val kit: WidgetKit get() = host as WidgetKit
    /** Saves settings changes and shows how it went below the import form ([runner]). */
    val saver: PageRunner get() = runner
    /** Leaves the page. */
    fun close() = runner.host.back()
    /** Renders the record types again (after a removal, Callback2 kind 6). */
    fun reload() = renderRecordTypes()
}
