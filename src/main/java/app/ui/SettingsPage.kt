/*
 * Builds the settings screen: a header bar holding a guide card of unfinished setup steps, a
 * search bar and a list area. build assigns the host and holders, then draws the card and list
 * once. onShow redraws them on later shows but skips the first one after build. With no query, the
 * list shows a quick-create card, then collapsible section groups whose open state lives in
 * openGroups; with a query, it shows matching items ranked by score. buildGuides and refreshList
 * clear their holder before refilling it, so they can be called repeatedly, but only after build.
 */
package app.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.form.AppSettings
import app.form.SettingsData
import app.ui3.HeaderBar
import app.ui3.RowAccessory
import app.ui3.RowGroupView
import app.ui3.SearchBarView
import app.ui3.SettingsRow
import app.ui3.TextStyle
import app.ui3.ThemeStyle
import app.ui3.ThemedViews
import app.ui3.ToneLayout
import app.ui3.matchWrap
import app.util.ButtonFactory
import app.util.ConnectionStatusProvider
import app.util.DesignSettings
import app.util.IconViewFactory
import app.util.QuickCreateMenus
import app.util.SettingsPrefs
import app.util.SetupChecklist
import app.util.SetupRows
import app.util.ViewFactory
import com.synoria.capture.R
import app.media.UiHelpers
import app.view.ViewUtils
import java.util.Locale

/**
 * initialQuery, when not empty, is typed into the search field once build has drawn the page.
 */
class SettingsPage(private val initialQuery: String) : Page() {

    constructor() : this("")

    /** The settings page as the start-page mapping opens it ([settings] and [section] are not read). */
    constructor(settings: SettingsData, section: Int) : this()

    override fun getTitle() = "Settings"

    lateinit var body: LinearLayout
    lateinit var guideHolder: LinearLayout
    lateinit var listHolder: LinearLayout
    private lateinit var search: SearchBarView
    private lateinit var rows: SettingsRows
    internal lateinit var host: Navigator
    /**
     * Trimmed search text. When it is not empty, refreshList switches to results and buildGuides
     * shows no card.
     */
    var query = ""
    /**
     * Set by build so the onShow that follows does not redraw what was just drawn.
     */
    private var skipNextShow = false

    /**
     * Reads the lateinit host, so any use before build throws.
     */
    private val context: Context get() = host.context

    // Sections that start open. Everyone else starts collapsed
    @JvmField val openGroups = SettingsCatalog2.sections.filter { it.primary }.map { it.id }.toHashSet()

    override fun build(host: Navigator): View {
        this.host = host
        // The shared preferences are opened only while the ready flag is false, so later builds
        // reuse them.
        if (!SettingsPrefs.ready) {
            SettingsPrefs.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            SettingsPrefs.ready = true
        }
        AppSettings.init(context)

        val header = HeaderBar(context, title, { host.back() })
        body = header.content
        // Row actions get callbacks to redraw the list and the guide card after a change.
        rows = SettingsRows(host, { refreshList() }, { buildGuides() })

        guideHolder = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        listHolder = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        search = SearchBarView(context, "Search settings") {
            // A null query becomes empty. Trimming makes a query of only spaces show the normal
            // list.
            query = it.orEmpty().trim()
            buildGuides()
            refreshList()
        }

        body.addView(guideHolder, matchWrap())
        body.addView(search, matchWrap().apply { topMargin = UiHelpers.dpToPx(context, 1, 4f).toInt(); bottomMargin = UiHelpers.dpToPx(context, 1, 16f).toInt() })
        body.addView(listHolder, matchWrap())

        buildGuides()
        refreshList()
        skipNextShow = true

        if (initialQuery.isNotEmpty()) search.input.setText(initialQuery)

        return header
    }

    override fun onShow() {
        // Consumes the one skip that build set.
        if (skipNextShow) { skipNextShow = false; return }
        // Does nothing if build has not run yet.
        if (::body.isInitialized) { buildGuides(); refreshList() }
    }

    /** The guide card, shown again after a setup step (posted by ActionTask 14). */
    fun showGuide() = buildGuides()

    // Guide card at the top listing the setup steps that are still pending
    fun buildGuides() {
        // Clearing first makes each call replace the card instead of adding another.
        guideHolder.removeAllViews()
        val t = DesignSettings.colors(context)
        val ai = ViewFactory.getConstants(context)
        val state = ViewFactory.getOnboardingStore(context)
        val status = ConnectionStatusProvider.status()
        // Only steps not marked done are kept, in the order SetupChecklist returns them.
        val pending = SetupChecklist.build(ai, state.state.method, status).filter { !it.done }

        // No guide when all is set or you are searching
        if (pending.isEmpty() || query.isNotEmpty()) return
        // The Apple theme shows no guide card
        val currentTheme = DesignSettings.theme
            ?: ThemeStyle.fromId(DesignSettings.prefs?.getString("theme", "apple")).also { DesignSettings.theme = it }
        // The theme comes from DesignSettings.theme. If that is unset, it is read from prefs with
        // a default id and cached back.
        if (currentTheme == ThemeStyle.APPLE) return

        val card = ToneLayout(context, paddingDp = 16)
        // One step gives "Setup"; three give "Setup · 3".
        val heading = ThemedViews.text(
            context,
            if (pending.size == 1) "Setup" else "Setup · ${pending.size}",
            TextStyle.Headline,
            t.emph
        )
        ViewUtils.setAccessibilityHeading(heading, true)
        card.addView(heading)

        pending.forEachIndexed { index, step ->
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = DesignSettings.dp(context, 48)
            }
            row.addView(IconViewFactory.createIcon(context, R.drawable.ic_warning, t.warning, 20),
                LinearLayout.LayoutParams(DesignSettings.dp(context, 20), DesignSettings.dp(context, 20)).apply { marginEnd = DesignSettings.dp(context, 12) })

            val labels = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            labels.addView(ThemedViews.text(context, step.title, TextStyle.Headline, t.emph))
            row.addView(labels, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            // Each button captures its own step key.
            val action = { SetupRows.runSetupAction(host, step.key, ai, state) }
            // The first pending step gets the prominent button
            val go = if (index == 0) {
                ButtonFactory.createFilledButtonWithLabel(context, step.actionLabel, null) { action() }
            } else {
                ButtonFactory.createOutlinedButtonWithLabel(context, step.actionLabel, null) { action() }
            }
            go.minimumHeight = DesignSettings.dp(context, 48)
            // At font scale 1.3 or above, the button moves under the title in the labels column.
            // Below that, it sits at the row end with a fixed 44 dp height.
            if (context.resources.configuration.fontScale >= 1.3f) {
                labels.addView(go, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = DesignSettings.dp(context, 8) })
            } else {
                row.addView(go, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DesignSettings.dp(context, 44)).apply { marginStart = DesignSettings.dp(context, 12) })
            }

            // The first row gets 12 dp of top margin to clear the heading; later rows get 4 dp.
            card.addView(row, matchWrap().apply { topMargin = DesignSettings.dp(context, if (index == 0) 12 else 4) })
        }
        guideHolder.addView(card, matchWrap().apply { bottomMargin = UiHelpers.dpToPx(context, 1, 16f).toInt() })
    }

    fun refreshList() {
        listHolder.removeAllViews()
        val t = DesignSettings.colors(context)
        val query = this.query

        if (query.isNotEmpty()) {
            // Splits on any run of characters that are not letters, digits or '+'. For example,
            // "Dark-mode  calendar" gives [dark, mode, calendar]. Input of only punctuation gives
            // no words and so no results.
            val words = query.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}+]+")).filter { it.isNotEmpty() }
            val results = if (words.isEmpty()) emptyList() else SettingsCatalog2.items
                .withIndex().mapNotNull { (i, s) ->
                    val title = s.title.lowercase(Locale.ROOT)
                    val summary = s.subtitle.lowercase(Locale.ROOT)
                    val keywords = s.keywords.lowercase(Locale.ROOT)
                    val section = SettingsCatalog2.findCategory(s.category).title.lowercase(Locale.ROOT)
                    var total = 0

                    // Every word must match somewhere, or the item is dropped. A whole word in the
                    // title scores 10, in the subtitle or section title 6, and in keywords 4. A
                    // substring of at least 3 characters in the title, subtitle or keywords scores
                    // 2.
                    for (word in words) {
                        val score = when {
                            SettingsCatalog2.containsWord(title, word) -> 10
                            SettingsCatalog2.containsWord(summary, word) || SettingsCatalog2.containsWord(section, word) -> 6
                            SettingsCatalog2.containsWord(keywords, word) -> 4
                            word.length >= 3 &&
                                (title.contains(word) || summary.contains(word) || keywords.contains(word)) -> 2
                            else -> 0
                        }
                        if (score == 0) return@mapNotNull null
                        total+=score
                    }
                    // The sort key ranks score first and catalog order second. For example, total
                    // 16 at index 3 gives 15997 and total 16 at index 7 gives 15993, so index 3
                    // comes first.
                    if(total > 0)IndexedValue((total * 1000)-i, s) else null
                }
                .sortedWith { a, b -> b.index.compareTo(a.index) }

            // The group title counts the scored results. It has no title when there are none.
            val card = RowGroupView(12, context, if (results.isEmpty()) null else "${results.size} found", null)
            for (result in results) {
                val item = result.value
                val section = SettingsCatalog2.findCategory(item.category).title
                val optionsSuffix = if (item.hasMore) " · More options" else ""
                // The subtitle is the section title, plus " · More options" when the item has
                // more. Items for which buildRow returns null are skipped.
                card.addRow(rows.buildRow(item, "$section$optionsSuffix")
                    ?: continue)
            }

            // The empty state also shows when results exist but none produced a row.
            if (card.rowCount == 0) {
                val empty = ToneLayout(context, paddingDp = 0)
                empty.addView(
                    BlockLayout(context, R.drawable.ic_search, "Nothing found", "Try a simpler word, for example bubble, calendar, company or privacy.")
                )
                listHolder.addView(empty, matchWrap())
            } else listHolder.addView(card, matchWrap())
            // Search mode shows neither the sections nor the footer.
            return
        }

        // Quick actions near the top
        val quickActions = RowGroupView(14, context, null, null)
        quickActions.addRow(QuickCreateMenus.createQuickCreateCard(context) { refreshList() })
        listHolder.addView(quickActions, matchWrap().apply { bottomMargin = DesignSettings.dp(context, 12) })

        for (section in SettingsCatalog2.sections) {
            val sectionTitle = section.title
            val sectionKey = section.id
            val allowed = SettingsCatalog2.items
            // Follows the order of section.ids and drops ids with no matching item.
            val fromConfig = section.ids.mapNotNull { key -> allowed.firstOrNull { it.id == key } }
            // Settings that belong to no section end up under "tuning"
            val leftovers = if (sectionKey == "tuning")
                // Only the "tuning" section collects items that no section lists.
                allowed.filter { setting -> SettingsCatalog2.sections.none { setting.id in it.ids } }
            else emptyList()
            val sectionItems = fromConfig + leftovers
            // The header click toggles based on this value captured at draw time, then redraws the
            // whole list.
            val isOpen = sectionKey in openGroups

            val group = RowGroupView(
                14,
                context,
                null,
                null
            )
            // The header shows the item count as its value.
            val header = SettingsRow(
                context, sectionTitle, null, sectionItems.size.toString(),
                accessory = RowAccessory.DISCLOSURE,
                onClick = {
                    if (isOpen) openGroups.remove(sectionKey)
                    else openGroups.add(sectionKey)
                    refreshList()
                }
            )
            // The spoken label states whether the group is open and what a tap will do.
            header.contentDescription =
                "$sectionTitle, ${sectionItems.size} settings. ${if (isOpen) "Open" else "Closed"}. Tap to ${if (isOpen) "close" else "open"}"
            group.addRow(header)
            // A closed group shows only its header.
            if (isOpen) sectionItems.forEach { setting -> rows.buildRow(setting, null)?.let { group.addRow(it) } }
            listHolder.addView(group, matchWrap().apply { bottomMargin = UiHelpers.dpToPx(context, 1, 12f).toInt() })
        }

        // The version is empty if the package lookup throws.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrDefault("")
        val footer = ThemedViews.text(context, "Odoo Quick Capture $version", TextStyle.Footnote, t.secondary)
        footer.gravity = Gravity.CENTER
        listHolder.addView(footer, matchWrap().apply { topMargin = UiHelpers.dpToPx(context, 1, 24f).toInt() })
    }
}
