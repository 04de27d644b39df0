/*
 * Builds the Insights dashboard page and redraws it whenever numbers arrive. The header holds a
 * card chooser and a refresh button, and a pull-to-refresh scroller wraps a content column.
 * showContent clears that column and rebuilds it from scratch on every call. refresh sets the
 * shared loading flag and launches loadInsights on the host scope, and loadInsights calls
 * showContent with cached cards and then live ones before clearing the flag. reload cancels a
 * running job and waits for it before starting again; the dashboard-kind chips and the company
 * toggle use it so results for an old selection never land on screen.
 */
package app.home

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import app.calls.AssistUtils
import app.color.ColorUtils as Colors
import app.company.CompanyContext
import app.util.DesignSettings
import app.util.IconButtons
import app.util.LoadingViews
import app.util.SectionHeader
import app.util.TimeFormatter
import app.ui.BlockLayout
import app.ui.Navigator
import app.ui.Page
import app.ui.ScreenPage
import app.ui3.AccentColor
import app.ui3.AccessibilityActionDelegate
import app.ui3.ChipGroupView
import app.ui3.HeaderBar
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneBanner
import app.views.ViewFactory2
import com.synoria.capture.R
import app.filter.CardData
import app.filter.DashValue
import app.filter.DashboardRoles
import app.filter.InsightsManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InsightsScreen : Page() {
    lateinit var host: Navigator
    lateinit var content: LinearLayout
    /**
     * True from the moment refresh launches a load until loadInsights clears it or reload clears
     * it after a join. It blocks overlapping loads, and showContent reads it to decide on the
     * spinner.
     */
    var loading = false
    /**
     * Assigned in build. Every path that ends or skips a load calls driver?.finishRefreshDelayed
     * on it so the pull spinner stops.
     */
    var pullRefresh: ScrimLayout? = null
    private var job: Job? = null
    override fun getTitle() = "Insights"

    override fun build(host: Navigator): View {
        this.host = host
        InsightsManager.initialize(host.context)
        val ctx = host.context
        val header = HeaderBar(
            ctx, "Insights",
            onBack = { host.back() },
            trailing = listOf(
                IconButtons.createDefaultIconButton(ctx, R.drawable.ic_sliders, "Choose the cards") {
                    host.navigateTo(ScreenPage(2))
                },
                IconButtons.createIconButton(
                    ctx, R.drawable.ic_scan, "Refresh the numbers",
                    DesignSettings.getThemeColorsFor(ctx).textPrimary,
                ) {
                    refresh(force = true)
                },
            ),
        )
        // A pull always asks for a forced refresh, which skips the 120 000 ms cooldown that
        // loadInsights applies to non-forced loads with cached cards.
        val scroller = ScrimLayout(ctx) { refresh(force = true) }
        pullRefresh = scroller
        content = AssistUtils.newVerticalLayout(ctx, 1).apply {
            setPaddingRelative(
                DesignSettings.dp(ctx, 16), DesignSettings.dp(ctx, 8),
                DesignSettings.dp(ctx, 16), DesignSettings.dp(ctx, 32),
            )
        }
        scroller.addView(content)
        header.content.addView(scroller, ViewFactory2.createLayoutParams(0, -1, null, null, null, null, null, 253))
        ViewFactory2.createTextWithEllipsis(ctx, "", TextStyle2.Footnote, DesignSettings.getThemeColorsFor(ctx).textSecondary, 0)
        // Passing data = true shows the spinner even though loading is still false at this point;
        // the refresh on the next line is what sets it.
        showContent(null, emptyList(), data = true) // first paint with a spinner, not an error
        refresh(force = false)
        return header
    }

    /** Starts loading the Odoo numbers unless a load is already running;
     *  a forced request during a load only ends the pull-to-refresh spinner. */
    fun refresh(force: Boolean) {
        // A forced request that arrives during a load starts nothing new, so the pull spinner is
        // ended here rather than left waiting on a load this gesture did not launch.
        if (loading) { if (force) pullRefresh?.driver?.finishRefreshDelayed(); return }
        loading = true
        // The job is kept so that reload can cancel it.
        job = host.scope.launch { loadInsights(force) }
    }

    /** Drops a running load for an older selection and loads the current one. */
    private fun reload() {
        val running = job
        // With no load in flight there is nothing to cancel, so this is a plain non-forced
        // refresh.
        if (!loading || running == null) { refresh(force = false); return }
        running.cancel()
        host.scope.launch {
            // A cancelled loadInsights exits through its suspension point without resetting
            // loading. Waiting here lets the old coroutine finish before the flag is cleared, so
            // the new load cannot overlap it.
            running.join()
            loading = false
            pullRefresh?.driver?.finishRefreshDelayed()
            refresh(force = false)
        }
    }

    // -- render --------------------------------------------------------

    fun staleMessage(cached: List<CardData>): String? {
        // Cards with asOf 0 are ignored, and null is returned when none has a time. For example,
        // if the oldest card is 150 000 ms old, the notice is shown because 150 000 ≥ 120 000; if
        // it is 60 000 ms old, the result is null.
        val oldest = cached.filter { it.asOf > 0 }.minOfOrNull { it.asOf } ?: return null
        return if (System.currentTimeMillis() - oldest >= 120_000L) {
            "Showing the last numbers${cacheAgeSuffix(cached)}. Asking Odoo\u2026"
        } else null
    }

    fun showContent(notice: String?, cards: List<CardData>, data: Boolean) {
        val ctx = host.context
        val mint = DesignSettings.getThemeColorsFor(ctx).textSecondary
        // Everything below is rebuilt from nothing, so each caller must pass the complete card
        // list and notice it wants on screen.
        content.removeAllViews()

        // Dashboard kind chips.
        val kinds = DashboardRoles.all
        // When the spec has no kind, the kind is derived from the user's roles. If that key is not
        // in the list, the first chip is selected.
        val currentKind = InsightsManager.store.spec.kind ?: DashboardRoles.forRoles(InsightsManager.getRoles()).key
        val active = kinds.indexOfFirst { it.key == currentKind }.takeIf { it >= 0 } ?: 0
        content.addView(
            ViewFactory2.createTextWithEllipsis(ctx, "Dashboard for", TextStyle2.Footnote, mint, 0),
            ViewFactory2.createLayoutParams(0, 0, null, null, null, null, null, 255),
        )
        val chips = ChipGroupView(
            ctx,
            kinds.map { it.label },
            setOf(active),
            multiSelect = false,
            onSelectionChanged = SelectionAdapter(2) { index ->
                val key = kinds[index].key
                // The chosen key is stored under "roles", with a null key stored as an empty
                // string. The empty redraw removes the old kind's cards at once, and reload then
                // loads the new ones.
                InsightsManager.store.spec = InsightsManager.store.spec.copy(
                    tables = InsightsManager.store.spec.tables + ("roles" to (key ?: "")),
                )
                showContent(null, emptyList(), false)   // instant local swap
                reload()
            },
        )
        content.addView(chips, ViewFactory2.createLayoutParams(0, 0, ctx, 4, 8, null, null, 227))

        // Company scope toggle, only where several companies are available.
        val company = CompanyContext.currentCompany()
        if (company != null && company.hasSeveralCompanies()) {
            val group = RowGroupView(
                8, ctx, "Companies",
                "Choose whether these totals include every company you can access.",
            )
            group.addRow(
                SettingsRow(
                    ctx, "All companies together", "Dashboard totals and lists use the selected company scope",
                    icon = R.drawable.ic_grid, tint = AccentColor.Purple,
                    accessory = ToggleState(
                        InsightsManager.store.spec.mineOnly,
                        {
                            // The toggle stores "true" or "false" under "mine". mineOnly is part
                            // of the key that loadInsights builds, so each scope has its own
                            // memory cache and cooldown entry.
                            InsightsManager.store.spec = InsightsManager.store.spec.copy(
                                tables = InsightsManager.store.spec.tables + ("mine" to it.toString())
                            )
                            reload()
                        }
                    )
                )
            )
            content.addView(group, ViewFactory2.createLayoutParams(0, 0, ctx, null, 8, null, null, 235))
        }

        if (notice != null) {
            content.addView(
                ToneBanner(ctx, Tone.Warning, notice, null, 56),
                ViewFactory2.createLayoutParams(0, 0, ctx, null, 8, null, null, 235),
            )
        }

        // "Updated <age>": the trust signal, how fresh these numbers are.
        val freshest = cards.maxOfOrNull { it.asOf } ?: 0L
        if (freshest > 0) {
            content.addView(
                ViewFactory2.createTextWithEllipsis(
                    ctx, "Updated ${ViewFactory2.formatTime(freshest)} \u00b7 pull down to refresh", TextStyle2.Footnote, mint, 0
                ),
                ViewFactory2.createLayoutParams(0, 0, ctx, null, 8, null, null, 235),
            )
        }

        // The spinner shows on the first paint, or while loading with no cards to show. When
        // cached cards are already on screen, they stand in for it.
        if (data || (loading && cards.isEmpty())) {
            content.addView(
                LoadingViews.createLoadingView(ctx, 3),
                ViewFactory2.createLayoutParams(0, 0, null, null, null, null, null, 255),
            )
        }
        for (card in cards) {
            val tile = RecordCard(ctx, card, ::openList, ::openOdoo)
            content.addView(tile, ViewFactory2.createLayoutParams(0, 0, ctx, null, 12, null, null, 235))
        }

        // Quick lists: tap a name to open that list.
        val saved = InsightsManager.getFilters()
        if (saved.isNotEmpty()) {
            val names = saved.map { it.name }
            val sections = listOf("Quick lists" to names)
            // The filter is found again by name, so if two filters share a name, both rows open
            // the first one.
            val onPick: (String) -> Unit = { name -> host.navigateTo(RecordListScreen(saved.first { it.name == name })) }
            val group = BlockLayout(ctx, 9)
            val colors = DesignSettings.getThemeColorsFor(ctx)
            group.orientation = LinearLayout.VERTICAL
            sections.forEachIndexed { index, (sectionTitle, items) ->
                val sectionHeader = SectionHeader.sectionHeader(ctx, sectionTitle, true, null)
                val params = ThemedViews.createLayoutParams(0, 0, 7)
                params.topMargin = SectionHeader.dpToPx(ctx, if (index == 0) 0 else 12)
                group.addView(sectionHeader, params)
                for (name in items) {
                    val selected = name == null
                    val row = TextStyles.createText(
                        ctx, name,
                        if (selected) TextStyle2.SubheadStrong else TextStyle2.Body,
                        if (selected) colors.accentText else colors.textPrimary,
                    )
                    row.gravity = Gravity.CENTER_VERTICAL
                    row.minHeight = SectionHeader.dpToPx(ctx, 48)
                    row.setPaddingRelative(SectionHeader.dpToPx(ctx, 12), 0, SectionHeader.dpToPx(ctx, 8), 0)
                    row.isClickable = true
                    if (selected) {
                        row.background = ThemedViews.roundedBackground(ctx, Colors.withAlpha(colors.accent, 31), 6, 0, 24)
                    }
                    row.contentDescription = name
                    row.isFocusable = true
                    row.accessibilityDelegate = AccessibilityActionDelegate("android.widget.RadioButton", 0) { selected }
                    row.setOnClickListener { onPick(name) }
                    group.addView(row, ThemedViews.createLayoutParams(0, 0, 7))
                }
            }
            content.addView(group, ViewFactory2.createLayoutParams(0, 0, ctx, 4, 12, null, null, 227))
        }

        // Shortcuts: the daily brief and Odoo's own dashboards.
        val links = RowGroupView(12, ctx, null, null)
        links.addRow(SettingsRow(
            ctx, "Daily brief", "Today and the highlights in one scroll",
            icon = R.drawable.ic_sun, tint = AccentColor.Orange, accessory = StateFlag.INACTIVE,
            onClick = { host.navigateTo(ScreenPage(1)) },
        ))
        links.addRow(SettingsRow(
            ctx, "Odoo's own dashboards", "Opens the Dashboards app, where it is installed",
            icon = R.drawable.ic_grid, tint = AccentColor.Purple, accessory = StateFlag.INACTIVE,
            onClick = { Odoo.openWeb(host.context, "/odoo/dashboards") },
        ))
        content.addView(links, ViewFactory2.createLayoutParams(0, 0, null, null, null, null, null, 255))
    }

    private fun openList(card: CardData, value: DashValue?) {
        // A tapped value's own filter takes precedence over the card's filter. When neither
        // exists, the method returns without navigating.
        host.navigateTo(RecordListScreen(value?.filter ?: card.filter ?: return))
    }

    private fun openOdoo(card: CardData) {
        Odoo.openWeb(host.context, card)
    }

    override fun onShow() {
        // Once built, showing the screen again reloads quietly.
        if (::content.isInitialized) refresh(force = false)
    }

    companion object {
        /**
         * Returns "" when no card has a time, so callers can append the result without checking.
         * The oldest time is used so the suffix reports the worst age among the cards.
         */
        fun cacheAgeSuffix(cards: List<CardData>): String {
            val oldest = cards.filter { it.asOf > 0 }.minOfOrNull { it.asOf } ?: return ""
            return " (from ${TimeFormatter.relativeTimeString(oldest, System.currentTimeMillis())})"
        }
    }
}
