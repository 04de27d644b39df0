/*
 * Builds one of two settings pages on a single view body, chosen by the mode number: mode 0 lists
 * launcher options, user shortcuts and the app list, and mode 1 shows the help guide with a live
 * search. The three untyped fields change meaning with the mode, so every cast on them holds only
 * in the matching mode and only after build() has filled them. build() must run first: it sets the
 * host, kit and body, then draws the first content. Each launcher change goes through
 * updateLauncher, which saves it and redraws the whole body from the stored settings rather than
 * patching single rows.
 */
package app.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import app.calls.ActionClickListener
import app.calls.ActivityDraft
import app.calls.AssistUtils
import app.calls.CheckedChangeHandler
import app.calls.NavAction
import app.calls.OdooTask
import app.form.AppSettings
import app.form.SettingsTransform as SettingsUpdate
import app.guide.GuideTopics
import app.guide.ScenarioRef
import app.guide.Tutorials
import app.menu.LauncherConfig
import app.menu.MenuBuilder
import app.menu.SearchMatcher
import app.util.AiSettings
import app.util.IconButtons
import com.synoria.capture.R
import com.synoria.capture.assist.TextHelpers

// One page class serving two screens: mode 0 is the Apps (launcher) settings,
// mode 1 is the Help guide with its search.
class HelpScreen(val mode: Int) : Page() {
    /**
     * These three are set only in build(), so calling buildAppsBody or buildGuide earlier throws
     * Kotlin's uninitialized-property exception.
     */
    lateinit var kit: WidgetKit
    lateinit var host: Navigator
    lateinit var body: LinearLayout

    // mode 0: the AppNavigator helper; mode 1: the query the guide opens with
    var env: Any? = null

    // mode 0: the SettingsSaver that saves launcher changes; mode 1: the bar title
    var saverOrTitle: Any? = null

    // mode 0: the status line under "Compare menus"; mode 1: the current search query
    var guideQuery: Any? = null

    /** Mode 0's names for its fields (MenuReadTask): the "Compare menus" status line and the AppNavigator. */
    val statusLabel: Any? get() = guideQuery
    /**
     * The cast succeeds only in mode 0 once build() has put an AppNavigator into env; in mode 1
     * env holds a String and this throws.
     */
    val act: AppNavigator get() = env as AppNavigator
    val activity: AppNavigator get() = act

    /** Stores the launcher change [change] and redraws ([updateLauncher]); a shortcut row's Remove. */
    @Suppress("UNCHECKED_CAST")
    fun navigate(change: (Any?) -> Any?) = updateLauncher(change as (LauncherConfig) -> LauncherConfig)
    /** [navigate] under the name SettingToggleHandler's switches (SettingsUpdater 11-13) call. */
    fun onSave(change: (Any?) -> Any?) = navigate(change)

    /** Opens the page [page] builds for this screen's host (MappingFunction 22 to 26). */
    fun runAction(page: (Any?) -> Any?) = host.navigateTo(page(host) as Page)

    /**
     * The primary constructor and init run before this body, so init first sets env to "" for mode
     * 1 and this line then replaces it with the given query.
     */
    constructor(env: String) : this(1) {
        this.env = env
    }

    /**
     * Mode 0 leaves all three fields null here; build() fills env and saverOrTitle, and
     * buildAppsBody later puts the status footnote into guideQuery.
     */
    init {
        if (mode == 1) {
            env = ""
            saverOrTitle = "Help"
            guideQuery = ""
        }
    }

    /**
     * In mode 1 the title is whatever saverOrTitle holds, which init sets to "Help".
     */
    override fun getTitle(): String = if (mode == 0) "Apps" else saverOrTitle as String

    /**
     * The section's secondary view becomes the body every redraw clears, and its primary view is
     * what gets returned to the host.
     */
    override fun build(host: Navigator): View {
        return if (mode == 0) {
            this.host = host
            kit = WidgetKit(host.context)
            // env and saverOrTitle must be set before buildAppsBody runs, since it casts both.
            this.env = AppNavigator(host)
            this.saverOrTitle = SettingsSaver(host, kit)
            val built = kit.createSection("Apps", NavAction(host, 7), true)
            body = built.secondary
            buildAppsBody()
            built.primary
        } else {
            this.host = host
            kit = WidgetKit(host.context)
            val ctx = host.context
            // The shared preferences are attached only once per process, guarded by the loaded
            // flag, so rebuilding the page does not reopen them.
            if (!AiSettings.loaded) {
                AiSettings.prefs = ctx.getSharedPreferences("settings", 0)
                AiSettings.loaded = true
            }
            AppSettings.init(ctx)
            // A non-empty guideQuery from an earlier build wins over the constructor's query; for
            // example new HelpScreen("phone") built for the first time finds guideQuery empty and
            // starts with "phone".
            var initialQuery = guideQuery as String
            if (initialQuery.length == 0) {
                initialQuery = env as String
            }
            // Clearing the query before the search box is filled keeps the previous search from
            // lingering if the text that is set next is the same or empty.
            guideQuery = ""
            val built = kit.createSection(saverOrTitle as String, NavAction(host, 22), true)
            val outer = built.secondary
            val search = kit.createEditText("Search the guide")
            outer.addView(search, kit.createLayoutParams())
            val columnBody = kit.createColumn()
            body = columnBody
            outer.addView(
                columnBody,
                kit.createLayoutParams(top = 6)
            )
            kit.bindTextChanges(search) { ActivityDraft(27, this)(it) }
            // With a starting query the text goes into the search box and buildGuide is not called
            // here; with none the full guide is drawn at once.
            if (initialQuery.length > 0) search.setText(initialQuery) else buildGuide()
            built.primary
        }
    }

    // ---- Apps (mode 0) -------------------------------------------------

    // saves a launcher change and redraws the screen when it was stored
    fun updateLauncher(change: (LauncherConfig) -> LauncherConfig) {
        // The body is redrawn only when save reports true, so a change that is not stored leaves
        // the rows as they were.
        if ((saverOrTitle as SettingsSaver).save(null, SettingsUpdate(1, change as (Any?) -> Any?))) {
            buildAppsBody()
        }
    }

    fun buildAppsBody() {
        // Clearing first keeps repeated redraws from stacking copies of every row.
        body.removeAllViews()
        val config = AppSettings.settings.launcher
        // The env cast to AppNavigator holds only in mode 0 after build() has run.
        val state = MenuBuilder.buildMenuState((env as AppNavigator).navStore.cachedMenus(), config)
        val shortcuts = config.shortcuts
        val layout = config.layout
        val openMode = config.openMode
        val apps = state.apps
        kit.addHeader(body, "Show")
        body.addView(
            kit.createSwitchPreference(
                "Quick links",
                "Pipeline, Quotations, New invoice ... under their app",
                config.quickLinks,
                BoundMode(this, 0)
            )
        )
        body.addView(
            kit.createSwitchPreference(
                "Only apps installed in my Odoo",
                "Needs Odoo's menus to have been read once",
                config.installedOnly,
                BoundMode(this, 1)
            )
        )
        body.addView(
            kit.createSwitchPreference(
                "Other apps on my Odoo",
                "Studio and custom apps the standard list does not know",
                config.otherApps,
                BoundMode(this, 2)
            )
        )
        val labelOpenWith = kit.createText("Open apps", 15.0f, kit.colors.text, false)
        labelOpenWith.setPadding(kit.dp(4), kit.dp(10), 0, kit.dp(4))
        body.addView(labelOpenWith)
        // Each pair is checked by plain string equality, so an openMode other than "app" or
        // "browser" leaves both buttons unchecked; the layout pair works the same way with "grid"
        // and "list".
        val launcherButton =
            kit.createRadioButton(
                "Inside this app",
                Client(this, 2),
                openMode == "app"
            )
        val browserButton =
            kit.createRadioButton(
                "In the browser",
                Client(this, 3),
                openMode == "browser"
            )
        body.addView(
            kit.createScrollRow(
                listOf(launcherButton, browserButton)
            )
        )
        val labelLayout = kit.createText("Layout", 15.0f, kit.colors.text, false)
        labelLayout.setPadding(kit.dp(4), kit.dp(10), 0, kit.dp(4))
        body.addView(labelLayout)
        val gridButton =
            kit.createRadioButton(
                "Grid",
                Client(this, 4),
                layout == "grid"
            )
        val listButton =
            kit.createRadioButton(
                "List",
                Client(this, 5),
                layout == "list"
            )
        body.addView(
            kit.createScrollRow(
                listOf(gridButton, listButton)
            )
        )
        // The count is shown against the fixed number 50, for example "Your shortcuts (3/50)".
        kit.addHeader(body, "Your shortcuts (" + shortcuts.size + "/" + 50 + ")")
        for (shortcut in shortcuts) {
            val row = kit.createRow()
            row.setMinimumHeight(kit.dp(52))
            val column = kit.createColumn()
            column.addView(kit.createText(shortcut.name, 15.0f, kit.colors.text, true))
            // A shortcut with no target is shown by its model instead, so model res.partner gives
            // the caption "new res.partner".
            val target = if (shortcut.target.length == 0) "new " + shortcut.model else shortcut.target
            val caption = kit.createText(target, 12.5f, kit.colors.muted, false)
            caption.setMaxLines(1)
            caption.setEllipsize(TextUtils.TruncateAt.END)
            column.addView(caption)
            // Zero width with weight 1 lets the text column take all leftover width, pushing the
            // Test and Remove links to the row's end.
            row.addView(column, kit.createLayoutParams(0, weight = 1f))
            row.addView(kit.createLinkRow("Test", ShortcutAction(this, shortcut, 0)))
            row.addView(kit.createLinkRow("Remove", ShortcutAction(this, shortcut, 1)))
            body.addView(row, kit.createLayoutParams())
        }
        val nameInput = kit.createEditText("Name, e.g. Open orders")
        val urlInput = kit.createEditText("Odoo page (/web#action=123) or https://…", 17)
        val modelInput = kit.createEditText("or a model for a new record, e.g. res.partner")
        val keywordsInput = kit.createEditText("Search words (optional), comma separated")
        body.addView(nameInput, kit.createLayoutParams(top = 8))
        body.addView(urlInput, kit.createLayoutParams(top = 6))
        body.addView(modelInput, kit.createLayoutParams(top = 6))
        body.addView(keywordsInput, kit.createLayoutParams(top = 6))
        val status = kit.createFootnote("", kit.colors.muted)
        // The add button gets all four inputs and its own status footnote, so the task can read
        // the entered values and report back under the button.
        val add = kit.createButton(
            "Add shortcut",
            true,
            false,
            OdooTask(
                nameInput,
                urlInput,
                modelInput,
                keywordsInput,
                status,
                this,
                3
            )
        )
        body.addView(add, kit.createLayoutParams(top = 8))
        body.addView(status, kit.createLayoutParams())
        // The saver's status view survives redraws because removeAllViews detaches it from body
        // before it is added again.
        body.addView(
            (saverOrTitle as SettingsSaver).statusView,
            kit.createLayoutParams()
        )

        // apps of the menu state, leaving out the "dest" entries
        val appCount = apps.count { it.source != "dest" }
        kit.addHeader(body, "Apps (" + appCount + ")")
        body.addView(kit.createFootnote("Switch apps on or off, star to pin (max 12), arrows to reorder.", kit.colors.muted))
        // Both the rows and the id list leave out "dest" entries, so each move button gets its app
        // together with the ids in the order the user sees them.
        val shownApps = apps.filter { it.source != "dest" }
        val shownIds = shownApps.map { it.id }
        for (menuApp in shownApps) {
            val row = kit.createRow()
            row.setMinimumHeight(kit.dp(52))
            val column = kit.createColumn()
            val colors = kit.colors
            // Disabled apps get the muted colour, and the flag passed to createText follows the
            // enabled state too.
            val labelColor = if (menuApp.enabled) {
                colors.text
            } else {
                colors.muted
            }
            column.addView(kit.createText(menuApp.label, 14.5f, labelColor, menuApp.enabled))
            // The source check comes first, so a detected app never shows "not installed";
            // installed null adds nothing, and a detected Enterprise app reads "found on your Odoo
            // · Enterprise".
            val detail = listOf(
                if (menuApp.source == "detected") "found on your Odoo" else if (menuApp.installed == false) "not installed" else null,
                if (menuApp.edition == "enterprise") "Enterprise" else null
            ).filterNotNull()
            if (detail.isNotEmpty()) {
                column.addView(kit.createText(detail.joinToString(" \u00b7 "), 12.0f, kit.colors.muted, false))
            }
            row.addView(column, kit.createLayoutParams(0, weight = 1f))
            val currentApp = menuApp
            // A pinned app shows a filled star in a fixed colour and an unpinned one an outline
            // star in the muted colour, and the spoken description flips between Pin and Unpin to
            // match.
            val star = kit.createText(
                if (currentApp.pinned) {
                    "\u2605"
                } else {
                    "\u2606"
                },
                20.0f,
                if (currentApp.pinned) {
                    -27392
                } else {
                    kit.colors.muted
                },
                false
            )
            star.setGravity(Gravity.CENTER)
            // The minimum size gives the star a 44 by 48 dp touch area even though it is a single
            // text character.
            star.setMinWidth(kit.dp(44))
            star.setMinHeight(kit.dp(48))
            star.setClickable(true)
            star.setContentDescription((if (currentApp.pinned) "Unpin " else "Pin ") + currentApp.label)
            star.setOnClickListener(
                ActionClickListener(
                    currentApp,
                    4,
                    this
                )
            )
            row.addView(star)
            // Both arrows use the same down-chevron drawable; turning this one 180 degrees makes
            // it point up.
            val upButton = IconButtons.createCompactIconButton(
                host.context, R.drawable.ic_chevron_down,
                TextHelpers.concatThreeBuilder("Move ", currentApp.label, " up"),
                CaptureViews(
                    this,
                    currentApp,
                    shownIds,
                    0
                )
            )
            upButton.setRotation(180.0f)
            row.addView(upButton)
            val downButton = IconButtons.createCompactIconButton(
                host.context, R.drawable.ic_chevron_down,
                TextHelpers.concatThreeBuilder("Move ", currentApp.label, " down"),
                CaptureViews(
                    this,
                    currentApp,
                    shownIds,
                    1
                )
            )
            downButton.setRotation(0.0f)
            row.addView(downButton)
            // The switch starts from the app's enabled flag, and its handler receives the app so a
            // toggle can change that app alone.
            val sw = Switch(host.context)
            sw.setChecked(currentApp.enabled)
            sw.setContentDescription("Show " + currentApp.label)
            sw.setOnCheckedChangeListener(
                CheckedChangeHandler(
                    this,
                    2,
                    currentApp
                )
            )
            row.addView(sw)
            body.addView(row, kit.createLayoutParams())
        }
        kit.addHeader(body, "Check my apps")
        body.addView(
            kit.createButton(
                "Compare menus",
                false,
                false,
                Client(
                    this,
                    0
                )
            ),
            kit.createLayoutParams()
        )
        val menuStatus = kit.createFootnote("", kit.colors.muted)
        body.addView(menuStatus, kit.createLayoutParams())
        // In mode 0 guideQuery now holds this footnote view, which statusLabel hands to the
        // "Compare menus" action for its status text.
        guideQuery = menuStatus
        body.addView(
            kit.createLinkRow(
                "Reset launcher",
                Client(
                    this,
                    1
                )
            ),
            kit.createLayoutParams(top = 8)
        )
    }

    // ---- Help guide (mode 1) -------------------------------------------

    fun buildGuide() {
        body.removeAllViews()
        // A query of only whitespace counts as blank and shows the browse layout instead of search
        // results.
        val search2 = guideQuery as String
        if (search2.isBlank()) {
            kit.addHeader(body, "Learn")
            body.addView(
                kit.createPreference(
                    "First steps tour",
                    AssistUtils.joinWithInt(
                        Tutorials.firstSteps.cards.size,
                        "Connect Odoo and capture your first record - ",
                        " short cards"
                    ),
                    TourAction(this, 0)
                )
            )
            body.addView(kit.createPreference("Find things in Odoo", "Palette, search, apps, favourites", TourAction(this, 1)))
            body.addView(kit.createPreference("Settings in 2 minutes", "Defaults, required fields, privacy", TourAction(this, 2)))
            body.addView(kit.createPreference("Practice mode", "Sample messages; nothing is sent to Odoo", TourAction(this, 3)))
            body.addView(
                kit.createPreference(
                    "Try the demo (60 seconds)",
                    "Chat, form, follow-up, save and undo with sample data",
                    TourAction(this, 4)
                )
            )
            // Articles are grouped by matching art.name to a section key, so an article whose name
            // matches no key is not listed when browsing.
            for (section in GuideTopics.sections) {
                kit.addHeader(body, section.title)
                GuideTopics.articles.filter { art -> art.name == section.key }.forEach { art ->
                    body.addView(kit.createPreference(art.description.orEmpty(), art.source.orEmpty(), Callback2(this, 20, art)))
                }
            }
            // Returning here keeps the browse layout from also getting the search-result header
            // below it.
            return
        }

        // search mode: score every article against the normalized query
        val query = guideQuery as String
        val articles = GuideTopics.articles
        val q = SearchMatcher.normalizeQuery(query)
        // If the query normalizes to empty, every article is listed in its stored order with score
        // 0.
        val ranked = if (q.length == 0) articles.map { ScenarioRef(it, 0) } else {
            // Splitting on single spaces can leave empty pieces between repeated spaces, which the
            // filter drops.
            val toks = q.split(' ').filter { it.length > 0 }
            articles.mapNotNull { art ->
                var score = SearchMatcher.matchScore(q, art.description.orEmpty())
                // keyword matches count at 90%
                for (kw in art.steps) {
                    // Each entry of art.steps is scored and can only raise the score, at 90
                    // percent: a step scoring 100 gives 90 and beats a description score of 80.
                    val kwScore = SearchMatcher.matchScore(q, kw)
                    if (kwScore > 0) {
                        score = maxOf(score, (kwScore * 0.9).toInt())
                    }
                }
                if (score == 0) {
                    // fallback: every word found somewhere in the article
                    val fallback = SearchMatcher.normalizeQuery(
                        (listOf(art.description.orEmpty(), art.source.orEmpty()) + art.body + art.keywords + art.steps)
                            .joinToString(" ")
                    )
                    if (toks.all { fallback.contains(it) }) {
                        // The fallback score depends only on the word count, capped at five: two
                        // words give 2 × 10 + 200 = 220, and seven words give 250.
                        score = minOf(toks.size, 5) * 10 + 200
                    }
                }
                // Articles still at zero are dropped; the descending sort is stable, so equal
                // scores keep their order in GuideTopics.articles.
                if (score > 0) ScenarioRef(art, score) else null
            }.sortedByDescending { it.score }
        }
        // With no match the trimmed query is echoed in a footnote; otherwise the header counts
        // results, e.g. "1 result" or "4 results".
        if (ranked.isEmpty()) body.addView(
            kit.createFootnote(
                TextHelpers.concatThreeBuilder(
                    "Nothing found for \"",
                    query.trim().toString(),
                    "\". Try another word, for example duplicate, phone or complaint."
                ), kit.colors.muted
            )
        )
        else kit.addHeader(
            body,
            ranked.size.toString() + " result" + (if (ranked.size == 1) "" else "s")
        )
        // Result rows use the same action as the browse list, so a found article opens just as one
        // picked from its section would.
        for (sr in ranked) {
            val a = sr.scenario
            body.addView(
                kit.createPreference(
                    a.description.orEmpty(),
                    a.source.orEmpty(),
                    Callback2(this, 20, a)
                )
            )
        }
    }
}
