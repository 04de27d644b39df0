/*
 * Builds a scrolling screen of the user's due work: a pull-to-refresh header, an optional company
 * filter, a Me / My team switch, a status line, a count line, sections of activity cards, and
 * switches saved in preferences that choose the sections. build creates the views once and ends by
 * calling load. load draws any cached summary for the current connection key at once, then fetches
 * a fresh one and the team overview in a coroutine and passes the outcome to render. render clears
 * the list and rebuilds it, calling addSection for each bucket and emptyState when nothing is due.
 * Tapping a card goes through open to push a detail page. The loadStarted flag allows one load at
 * a time, and teamShown decides whether the team overview replaces the personal list when a load
 * ends.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.edit
import app.activity.ActivityHolder
import app.calls.AssistUtils
import app.display.dpToPx
import app.filter.ServiceFactory
import app.velmelor.ActivityBucket
import app.velmelor.ActivityItem
import app.velmelor.ActivityRepository
import app.velmelor.DailySummary
import app.velmelor.PrefsHolder
import app.velmelor.Snapshot
import app.menu.ModelLabels
import app.rows.CardExtras
import app.ui3.Animations
import app.ui3.HeaderBar
import app.ui3.IconKind
import app.ui3.PullRefreshDriver
import app.ui3.RowStatus
import app.ui3.RowType
import app.ui3.SegmentedControl
import app.ui3.SpinnerView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.AppearancePrefs
import app.util.CompanyFilters
import app.util.Dimens
import app.util.IconPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import odoo.Models
import outbox.AppContainer
import java.util.Locale

/**
 * The daily focus list: overdue and today's activities, my tasks, the next
 * three days and leads without a next step, with a refresh row on top.
 *
 * A cached list for the current connection is shown right away while the
 * fresh one loads off the main thread.
 */
class MyDayPage(
    @JvmField
    val repo: ActivityRepository = AppContainer.myDayRepository,
    @JvmField
    internal val prefs: PrefsHolder = AppContainer.prefsHolderLazy.value,
    @JvmField
    internal val connKey: () -> String = { ServiceFactory.connKey() },
) : Page() {
    override fun getTitle() = "My day"

    // Set at the start of build; load, render, addSection and open all read its context, scope or
    // push, so none of them may run before build.
    lateinit var host: Navigator
    // Holds the count line, the notes and the card sections; render and addSection clear and
    // refill it on every draw.
    private lateinit var content: LinearLayout
    // Status line beside the Refresh button: "Loading…", the "Updated …" or "Last list from …"
    // text, or the team freshness label.
    lateinit var info: TextView
    private lateinit var summaryContainer: LinearLayout

    // Set when load starts its coroutine and cleared before the result is drawn. A second load
    // call while it is set only ends the refresh spinner and returns.
    private var loadStarted = false
    private var visible = false
    private var attached = false
    // True while "My team" is selected.
    private var teamShown = false

    // Kept so load can reach the pull-to-refresh callback and end the spinner after a fetch.
    private var scrollView: HeaderBar? = null

    // Order matters here: info, summaryContainer and content must exist before the final
    // load(false), because load and render write to them at once.
    override fun build(host: Navigator): View {
        this.host = host
        val ctx = host.context

        val shell = AssistantUi.createDialogLayout(ctx, title) { host.finish() }
        val body = shell.content
        val headerBar = shell.scrollView
        scrollView = headerBar

        // Pull-to-refresh on the shell's own scroller, with a spinner under the header
        val onRefresh: () -> Unit = { load(true) }
        // Pull-to-refresh is installed only when the shell has a scroller with a first child.
        // Otherwise the header callback is left as it was, and when it is null the
        // finishRefreshDelayed calls in load do nothing.
        val scroller = headerBar.scroller
        if (scroller != null) {
            val refreshView = scroller.getChildAt(0)
            if (refreshView != null) {
                // The spinner starts fully transparent; the driver is handed it and is expected to
                // show it while the user pulls.
                val progress = SpinnerView(headerBar.context)
                progress.alpha = 0f

                // A 32dp square, centred and pushed down by the header height, so the spinner sits
                // just under the header bar.
                val lp = FrameLayout.LayoutParams(
                    dpToPx(headerBar.context, 1, 32f).toInt(),
                    dpToPx(headerBar.context, 1, 32f).toInt(),
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL
                ).apply { topMargin = headerBar.headerHeight }

                // Index 1 puts the spinner right after the header bar's first child in drawing
                // order.
                headerBar.addView(progress, 1, lp)

                // The same driver is the scroller's driver and the header's callback; load later
                // calls callback.finishRefreshDelayed to end the refresh it started.
                val driver = PullRefreshDriver(scroller, refreshView, progress, onRefresh)
                scroller.driver = driver
                headerBar.callback = driver
            }
        }

        // Optional company filter, only when one is available
        CompanyFilters.create(ctx)?.let { filter ->
            body.addView(filter, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dpToPx(ctx, 1, 8f).toInt() })
        }

        // "Me / My team" toggle.
        body.addView(
            SegmentedControl(
                context = ctx,
                items = listOf("Me", "My team"),
                initial = 0
            ) { isTeam ->
                teamShown = isTeam
                // With "My team" chosen, a stored team overview is shown at once without a fetch.
                // With none stored, and on "Me", a normal load runs. That load re-renders the team
                // overview at its end if teamShown is still true.
                if (isTeam) {
                    val team = repo.cachedTeamSummary
                    if (team != null) {
                        summaryContainer.removeAllViews()
                        val (freshness, contextText) = AssistUtils.computeFreshnessLabels(
                            team,
                            null,
                            prefs,
                        )
                        // Clearing the status line first makes render set its text directly
                        // instead of crossfading, so the freshness label assigned just after is
                        // what stays.
                        info.text = ""
                        // The context label from the freshness helper is passed as the note, so it
                        // appears as a section header above the team list.
                        render(team, from = false, note = contextText)
                        info.text = freshness
                    } else {
                        load(false)
                    }
                } else load(false)
            }.apply { contentDescription = "Whose work" },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = AssistantUi.dpToPx(ctx, 6) }
        )

        // Row holding the status line, which takes all spare width through its weight of 1, and
        // the Refresh button on the right.
        val toolbar = AssistantUi.createRowLayout(ctx)
        info = AssistantUi.createTextDefaultColor(
            ctx,
            "Loading…",
            13f,
            AppearancePrefs.getThemeColors().textTertiary,
            16
        )
        // A width of 0 with weight 1 lets the status text fill the row and leaves the button its
        // natural size.
        toolbar.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        toolbar.addView(
            AssistantUi.createButton(ctx, "Refresh", false) { load(true) }
        )
        body.addView(toolbar)

        // Created and added but not filled here; only the team branch above clears it.
        summaryContainer = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(summaryContainer)

        // The activity list itself.
        content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(content)

        // What My day shows: the toggles for the sections.
        val settingsCtx = host.context
        // The section switches sit under the list. Each one reads its preference with a default of
        // true, writes the new value back and reloads.
        val settings = AssistantUi.createPaddedLayoutDefault(settingsCtx, 0, 6)
        settings.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = AssistantUi.dpToPx(settingsCtx, 18) }
        settings.addView(
            AssistantUi.createText(
                settingsCtx,
                "What My day shows",
                13f,
                AssistantUi.getLinkColor(),
                true
            )
        )
        addToggle(settings, settingsCtx, "My activities", { prefs.store.getBoolean("md_my_activities", true) }) {
            prefs.store.edit { putBoolean("md_my_activities", it) }
        }
        addToggle(settings, settingsCtx, "My tasks", { prefs.store.getBoolean("md_tasks", true) }) {
            prefs.store.edit { putBoolean("md_tasks", it) }
        }
        addToggle(settings, settingsCtx, "Leads without a next step", { prefs.store.getBoolean("md_no_next_step", true) }) {
            prefs.store.edit { putBoolean("md_no_next_step", it) }
        }
        // md_upcoming is also read by render to decide whether the Next 3 days section is drawn.
        addToggle(settings, settingsCtx, "Show the next 3 days", { prefs.store.getBoolean("md_upcoming", true) }) {
            prefs.store.edit { putBoolean("md_upcoming", it) }
        }
        body.addView(settings)

        // The first load runs while the page is built; later appearances reload through onShow.
        load(false)
        return shell.root
    }

    // The isInitialized check skips the reload when build has not run yet, since load would touch
    // info and host before they are set.
    override fun onShow() {
        // build() only loads once, so reload whenever the page is shown again.
        if (::content.isInitialized) load(false)
    }

    // force is passed to the repository fetch and, when true, makes load end the pull-to-refresh
    // spinner when it finishes, or at once when a load is already running.
    fun load(force: Boolean) {
        if (loadStarted) {
            if (force) scrollView?.callback?.finishRefreshDelayed()
            return
        }
        loadStarted = true

        // Show the cached list for this connection immediately so the screen isn't blank while we load.
        val platformKey = connKey()
        // The cached triple is used only when its second element equals the current connection
        // key. A cache saved under a different key is ignored, and the line shows "Loading…"
        // instead.
        val cached = repo.cachedSummary?.takeIf { it.second == platformKey }?.third
        if (cached != null) {
            render(cached, false, null)
        } else {
            info.text = "Loading…"
        }

        // The coroutine fetches the personal summary and turns any Throwable into an error text.
        // An exception with no message becomes "Couldn't load your day."
        host.scope.launch {
            val (summary, err) =
                try {
                    repo.morningDigest(force, connKey, teamScope = false) to null
                } catch (t: Throwable) {
                    null to (t.message ?: "Couldn't load your day.")
                }
            // The team overview is read with the list and kept for the "My team" view.
            (withContext(Dispatchers.IO, ConnectionLookupJob(this@MyDayPage, 1)) as Result<*>)
                .onSuccess { repo.cachedTeamSummary = DailySummary(it as Snapshot) }
            // Cleared before drawing so that a refresh started from the drawn result is not turned
            // away by the guard at the top.
            loadStarted = false
            if (force) scrollView?.callback?.finishRefreshDelayed()
            // Three outcomes. A fresh summary is drawn normally. A failure with a cached list
            // redraws that list marked as cached, with only the first line of the error, e.g.
            // "timeout" from "timeout\nat host". A failure with no cache draws an empty screen
            // with the error, or "Offline, and nothing cached yet." when there is no error text.
            when {
                summary != null -> render(summary, false, null)
                // The fetch failed: say why (first line of the error) and fall back.
                cached != null -> render(cached, true, err?.lineSequence()?.firstOrNull())
                else -> render(null, false, err ?: "Offline, and nothing cached yet.")
            }
            // With "My team" selected, the team overview kept above is shown instead.
            if (teamShown) repo.cachedTeamSummary?.let { render(it, false, null) }
        }
    }

    /**
     * @param from true when the summary came from the on-device cache (offline
     * fallback) rather than a fresh fetch.
     */
    private fun render(summary: DailySummary?, from: Boolean, note: String?) {
        // from is true only for the offline fallback in load. It changes the status wording and
        // adds the "Not reachable" header.
        val ctx = host.context
        content.removeAllViews()
        // A null summary leaves only a single header with the note, or "Nothing to show yet.", and
        // an empty status line.
        if (summary == null) {
            info.text = ""
            content.addView(AssistantUi.createSectionHeader(AppearancePrefs.getThemeColors().headerColor, 
                ctx,
                note ?: "Nothing to show yet.",
            ),
            )
            return
        }

        val infoStr =
            if (from) {
                // Both wordings measure the age from summary.asOf to now; the fresh one also
                // appends summary.today.
                val cacheLabel = AssistantUi.formatTimeAgo(System.currentTimeMillis(), summary.asOf)
                val noteSuffix = if (note != null) " ($note)" else ""
                "Last list from $cacheLabel$noteSuffix"
            } else {
                "Updated ${AssistantUi
                    .formatTimeAgo(System.currentTimeMillis(), summary.asOf)} · ${summary.today}"
            }

        info.let { tv ->
            if (tv.text.toString() != infoStr) {
                val current = tv.text
                if (current != null && !current.isBlank() && tv.text != "Loading…") {
                    Animations.crossfade(tv) { tv.text = infoStr }
                } else {
                    tv.text = infoStr
                }
            }
        }

        if (from) {
            content.addView(
                AssistantUi.createSectionHeader(AppearancePrefs.getThemeColors().headerColor, 
                    ctx,
                    "Not reachable: showing the last list. " + (note ?: ""),
                ),
            )
        } else if (note != null) {
            content.addView(AssistantUi.createSectionHeader(AppearancePrefs.getThemeColors().headerColor, ctx, note))
        }

        // Tasks are split by bucket: overdue tasks join the overdue activities, today's tasks join
        // today's, and all other tasks form My tasks. For example, 2 overdue activities and 1
        // overdue task give Overdue 3.
        val overdueAll = summary.overdue + summary.tasks.filter { it.bucket == ActivityBucket.OVERDUE }
        val todayAll = summary.todayTasks + summary.tasks.filter { it.bucket == ActivityBucket.TODAY }
        val myTasksAll = summary.tasks.filter { it.bucket != ActivityBucket.OVERDUE && it.bucket != ActivityBucket.TODAY }
        val next3DaysAll = summary.upcoming
        val noNextStepAll = summary.leads

        // The bucket counts, with the overdue count accented when there is any.
        val counts = "Overdue ${overdueAll.size}  ·  Due today ${todayAll.size}  ·  My tasks ${myTasksAll.size}" +
            "  ·  No next step ${noNextStepAll.size}"
        val countLabel =
            AssistantUi.createText(ctx, counts, 14f, AppearancePrefs.getThemeColors().textSecondary, true).apply {
                // Only the "Overdue N" prefix is coloured. With 3 overdue the prefix is "Overdue
                // 3", so the span covers characters 0 to 9 in the danger colour.
                if (overdueAll.isNotEmpty()) {
                    val spanned = SpannableString(text)
                    val length = "Overdue ${overdueAll.size}".length
                    spanned.setSpan(
                        ForegroundColorSpan(AppearancePrefs.getThemeColorsFor(ctx).danger),
                        0,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    text = spanned
                }
                setPadding(
                    AssistantUi.dpToPx(ctx, 4),
                    AssistantUi.dpToPx(ctx, 8),
                    AssistantUi.dpToPx(ctx, 4),
                    AssistantUi.dpToPx(ctx, 8),
                )
                // A spoken form of the counts without the separator dots.
                contentDescription = "Overdue ${overdueAll.size}, due today ${todayAll.size}, " +
                    "my tasks ${myTasksAll.size}, no next step ${noNextStepAll.size}"
            }
        content.addView(countLabel)

        // The summary's notes, one row each.
        for (change in summary.notes) {
            content.addView(AssistantUi.createSectionHeaderTheme(ctx, change))
        }

        // My tasks moves to the top when the ready ActivityHolder's preset lists "tasks" as its
        // first field. A missing holder, a profile that is not ready, an empty list or any
        // exception all give false, because the try yields null and only true passes.
        val showMyTasksFirst =
            try {
                val holder = ActivityHolder.instance?.takeIf { it.lazyProfile.isReady }
                val objectKey = holder?.preset?.fields?.firstOrNull()
                objectKey == "tasks"
            } catch (t: Throwable) {
                null
            } == true

        // Order is My tasks (when first), Overdue, Due today, Next 3 days (when enabled), My tasks
        // (otherwise), then leads. Empty lists draw nothing.
        if (showMyTasksFirst) addSection("My tasks", myTasksAll)
        addSection("Overdue", overdueAll)
        addSection("Due today", todayAll)
        if (prefs.store.getBoolean("md_upcoming", true)) addSection("Next 3 days", next3DaysAll)
        if (!showMyTasksFirst) addSection("My tasks", myTasksAll)
        addSection("Leads without a next step", noNextStepAll)

        // When every list and the notes are empty, the all-clear row is appended. When only
        // overdue and today are empty, it is inserted at index 0, above the status headers and
        // counts.
        if (summary.overdue.isEmpty() && summary.todayTasks.isEmpty() && summary.tasks.isEmpty() &&
            summary.leads.isEmpty() && summary.upcoming.isEmpty() && summary.notes.isEmpty()
        ) {
            content.addView(emptyState(ctx, summary))
        } else if (overdueAll.isEmpty() && todayAll.isEmpty()) {
            content.addView(emptyState(ctx, summary), 0)
        }
    }

    // Draws a bold "Title (n)" header and then one clickable card per item into content. An empty
    // list adds nothing, not even the header.
    private fun addSection(
        title: String,
        items: List<ActivityItem>,
    ) {
        if (items.isEmpty()) return
        val ctx = host.context
        content.addView(
            AssistantUi.createText(ctx, "$title (${items.size})", 14f, AppearancePrefs.getThemeColors().textSecondary, true).apply {
                setPadding(0, AssistantUi.dpToPx(ctx, 14), 0, AssistantUi.dpToPx(ctx, 4))
                setTypeface(typeface, Typeface.BOLD)
            },
        )
        for (item in items) {
            val cardCtx = host.context
            val subtitle = item.subtitle
            val recordId = item.recordId
            // The bucket picks the footer icon tint: danger for overdue, warning for today, and
            // accent for every other bucket.
            val status =
                when (item.bucket) {
                    ActivityBucket.OVERDUE -> RowStatus.Overdue
                    ActivityBucket.TODAY -> RowStatus.Today
                    else -> RowStatus.Planned
                }
            // The record label is dropped when the subtitle already contains "#" plus the record
            // id. Blank parts are dropped too, and the rest are joined with " · ". For example,
            // subtitle "Acme #42" and id 42 keep only "Acme #42".
            val ref = ModelLabels.recordLabel(recordId, item.model)
            // Subtitle and record label, skipping the label when the subtitle already names the record.
            val joined = listOf(subtitle, ref)
                .filter { !it.isBlank() && !(it == ref && subtitle.contains("#$recordId")) }
                .joinToString(" · ")
            val itemTitle = item.title
            // An empty note or meta becomes null, so its row is skipped below.
            val note = item.note.takeIf { it.isNotEmpty() }
            val meta = joined.takeIf { it.isNotEmpty() }
            val type = RowType.Todo
            val onOpen = { open(item) }

            val card = CardLayout(cardCtx, 8)
            val colors = AppearancePrefs.getThemeColorsFor(cardCtx)
            card.orientation = LinearLayout.VERTICAL
            card.background = ThemedViews.cardBackground(colors.surface, ThemedViews.cardStroke(colors), colors.pressed, cardCtx, 6)
            card.setPaddingRelative(
                Dimens.dp(cardCtx, 12),
                Dimens.dp(cardCtx, 10),
                Dimens.dp(cardCtx, 12),
                Dimens.dp(cardCtx, 8),
            )
            // The title wraps to at most two lines and ends in an ellipsis; the meta line below is
            // cut to one.
            val titleView = TextStyles.text(cardCtx, itemTitle, TextStyle2.Headline, colors.textSecondary)
            titleView.maxLines = 2
            titleView.ellipsize = TextUtils.TruncateAt.END
            card.addView(titleView)
            if (note != null && !note.isBlank()) {
                val noteView = TextStyles.text(cardCtx, note, TextStyle2.Body, colors.textSecondary)
                val params = ThemedViews.linearParams(0, 0, 7)
                params.topMargin = Dimens.dp(cardCtx, 2)
                card.addView(noteView, params)
            }
            if (meta != null && !meta.isBlank()) {
                val metaRow = AssistUtils.newGravityLayout(cardCtx, 0, Gravity.CENTER_VERTICAL)
                val icon = IconPicker.create(cardCtx, IconKind.Building, colors.iconTint, 14)
                val iconParams = LinearLayout.LayoutParams(Dimens.dp(cardCtx, 14), Dimens.dp(cardCtx, 14))
                iconParams.marginEnd = Dimens.dp(cardCtx, 6)
                metaRow.addView(icon, iconParams)
                val metaView = TextStyles.text(cardCtx, meta, TextStyle2.Subhead, colors.textTertiary)
                metaView.maxLines = 1
                metaView.ellipsize = TextUtils.TruncateAt.END
                metaRow.addView(metaView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val params = ThemedViews.linearParams(0, 0, 7)
                params.topMargin = Dimens.dp(cardCtx, 2)
                card.addView(metaRow, params)
            }

            // The footer holds the status icon and then a weighted empty view that takes the rest
            // of the width, keeping the icon at the start.
            val footer = LinearLayout(cardCtx)
            footer.orientation = LinearLayout.HORIZONTAL
            footer.gravity = Gravity.CENTER_VERTICAL
            val footerColors = AppearancePrefs.getThemeColorsFor(cardCtx)
            val tint =
                when (status) {
                    RowStatus.Overdue -> footerColors.danger
                    RowStatus.Today -> footerColors.warning
                    RowStatus.Planned -> footerColors.accent
                }
            val kindIcon = IconPicker.create(cardCtx, type.icon, tint, 18)
            kindIcon.contentDescription = "Todo activity: " + status.name.lowercase(Locale.ROOT)
            kindIcon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            footer.addView(kindIcon, LinearLayout.LayoutParams(Dimens.dp(cardCtx, 18), Dimens.dp(cardCtx, 18)))
            footer.addView(View(cardCtx), LinearLayout.LayoutParams(0, 1, 1f))
            if (footer.childCount > 1) {
                val params = ThemedViews.linearParams(0, 0, 7)
                params.topMargin = Dimens.dp(cardCtx, 8)
                card.addView(footer, params)
            }

            card.isClickable = true
            card.isFocusable = true
            card.setOnClickListener { onOpen() }
            card.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPx(cardCtx, 1, 6f).toInt() }
            // Extras and the record label are bound after the card's layout is complete and before
            // it is added to the list.
            CardExtras.bind(card, item.extras, null, 12)
            ModelLabels.bindLabel(card, ref)
            content.addView(card)
        }
    }

    // Opportunities and leads get their own detail pages; every other model opens the generic
    // record page with only the id and model filled in.
    private fun open(item: ActivityItem) {
        val page =
            when (item.model) {
                Models.OPPORTUNITY -> OpportunityDetailPage(item.recordId)
                Models.LEAD -> LeadDetailPage(item.recordId)
                else -> RecordDetailPage(item.recordId, null, item.model, null, null)
            }
        host.push(page)
    }

    // isChecked is set before the listener is attached, so building the switch neither writes the
    // preference nor starts a load.
    private fun addToggle(
        parent: LinearLayout,
        ctx: Context,
        label: String,
        get: () -> Boolean,
        set: (Boolean) -> Unit,
    ) {
        parent.addView(
            Switch(ctx).apply {
                text = label
                isChecked = get()
                setOnCheckedChangeListener { _, on ->
                    set(on)
                    // Every change reloads through load(false), which is ignored while another
                    // load is running.
                    load(false)
                }
                setPadding(0, dpToPx(ctx, 1, 6f).toInt(), 0, dpToPx(ctx, 1, 6f).toInt())
            },
        )
    }

    companion object {
        /**
         * Shown when nothing is due. The check mark animates once per calendar
         * day (the last day is kept in SharedPreferences); under reduce-motion
         * it only fades in.
         */
        private fun emptyState(ctx: Context, s: DailySummary): LinearLayout {
            // The row shows a check mark beside "All clear. Nothing due." and reads out as that
            // one sentence.
            val row = AssistUtils.newGravityLayout(ctx, 0, Gravity.CENTER_VERTICAL)
            row.setPadding(AssistantUi.dpToPx(ctx, 4), AssistantUi.dpToPx(ctx, 10), AssistantUi.dpToPx(ctx, 4), AssistantUi.dpToPx(ctx, 10))
            val check = AssistantUi.createText(ctx, "✓", 22f, AppearancePrefs.getThemeColorsFor(ctx).accent, true).apply {
                setPadding(0, 0, AssistantUi.dpToPx(ctx, 10), 0)
            }
            row.addView(check)
            row.addView(AssistantUi.createText(ctx, "All clear. Nothing due.", 15f, AppearancePrefs.getThemeColors().textSecondary, true))
            row.contentDescription = "All clear. Nothing due."

            // Play once per day.
            val day = s.today
            // The animation plays only when the summary's day is not blank and differs from the
            // stored day, and that day is then stored. The same day, a blank day or any
            // preferences failure gives false, so the mark is shown static.
            val firstOfDay =
                try {
                    val sp = ctx.getSharedPreferences("oqc_allclear", Context.MODE_PRIVATE)
                    val lastDay = sp.getString("day", "") ?: ""
                    val fresh = !day.isBlank() && lastDay != day
                    if (fresh) sp.edit().putString("day", day).apply()
                    fresh
                } catch (t: Throwable) {
                    false
                }
            if (firstOfDay) {
                check.animate().cancel()
                // Under reduce-motion the mark stays full size and fades in over 120 ms. Otherwise
                // it grows from 0.6 to 1.12 scale over 140 ms, then settles to 1 over 100 ms.
                if (AppearancePrefs.isReduceMotion(check.context)) {
                    check.scaleX = 1f
                    check.scaleY = 1f
                    check.alpha = 0f
                    check.animate().alpha(1f).setDuration(120L).start()
                } else {
                    check.alpha = 1f
                    check.scaleX = 0.6f
                    check.scaleY = 0.6f
                    check.animate().scaleX(1.12f).scaleY(1.12f).setDuration(140L).setInterpolator(Animations.emphasized)
                        .withEndAction {
                            check.animate().scaleX(1f).scaleY(1f).setDuration(100L)
                                .setInterpolator(Animations.emphasized).start()
                        }
                        .start()
                }
            }
            return row
        }
    }
}
