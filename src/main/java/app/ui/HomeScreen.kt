/*
 * Builds the home page of the capture app as one vertical list of views, and rebuilds it whenever
 * the page is shown again. build() creates the header bar, takes its content area as body and
 * calls rebuild(), which clears body and adds, in order, the company filter and status row, the
 * setup card, banners for saves, the work SIM and first use, the configurable sections (quick
 * actions, go-to tiles, today, recent captures) and finally the Tools list. Each section helper
 * reads its data inside runCatching, so a store or service that fails leaves out its part of the
 * page or shows a fallback instead. Clicks are wired through small callback objects that carry
 * this screen and a kind number.
 */
package app.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import app.action.TodaySection
import app.activity.ActivityHolder
import app.bubble.EdgeTabStatus
import app.calls.ActionClickListener
import app.calls.ActionLambda2
import app.calls.CallOverlayManager
import app.calls.ClickHandler
import app.calls.NavAction
import app.calls.SimSupport
import app.calls.ValueSupplier
import app.capture.model.OdooModels
import app.capture.model.SessionManager
import app.companies.CompanyChips
import app.company.CompanyContext
import outbox.AppContainer
import outbox.HistoryStore
import outbox.ItemStatus
import app.form.AppSettings
import app.form.SettingsRepository
import app.menu.ModelLabels
import app.overlay.OverlayServiceHelper
import app.rules.RuleValidator
import app.shortcut2.RecordType
import app.ui3.AccentColor
import app.ui3.Accessory
import app.ui3.ActionItem
import app.ui3.ButtonSize
import app.ui3.ChipGroupView
import app.ui3.CompanyFilterView
import app.ui3.CompanyItem
import app.ui3.DesignStyle
import app.ui3.GroupLayout
import app.ui3.HeaderBar
import app.ui3.IconKind
import app.ui3.InitialsAvatar
import app.ui3.RecentsPrefs
import app.ui3.SettingsRow
import app.ui3.SwipeActionView
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneChipView
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.HomeCards
import app.util.IconButtons
import app.util.IconResolver
import app.util.IconViewFactory
import app.util.SectionHeader
import app.util.SetupRows
import app.util.UrlHandler
import com.synoria.capture.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class HomeScreen : Page() {
    /**
     * Set by build(); every other member that needs a Context reaches it through this, so using
     * the screen before build() throws UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator
    lateinit var controller: AppNavigator
    /**
     * Delegates to host on each read, so it always matches the navigator that built the page.
     */
    val context: Context
        get() = host.context

    override fun getTitle(): String
        = "Quick Capture"

    /**
     * Header bar returned by build(); its content area becomes body.
     */
    lateinit var scaffold: HeaderBar
    /**
     * Container that rebuild() empties and refills; onShow() checks isInitialized on it before
     * rebuilding.
     */
    lateinit var body: LinearLayout

    /**
     * True between onShow() and onHide().
     */
    var visible = false
    /**
     * One fixed instance, so onHide() can remove exactly the listener onShow() added and repeated
     * shows never register it twice.
     */
    val statusListener = HostActions(this, 4)

    override fun onShow() {
        // The listener is added only while the page is visible and removed again in onHide().
        visible = true
        val listeners = EdgeTabStatus.listeners
        if (!listeners.contains(statusListener)) listeners.add(statusListener)
        // The first show right after build() already has fresh content.
        if (justBuilt) {
            justBuilt = false
            return
        }
        // Later shows rebuild so counts, banners and recents reflect changes made on other pages;
        // before build() body is not initialized and nothing happens.
        if (::body.isInitialized) rebuild()
    }

    override fun onHide() {
        visible = false
        // Removing by the same instance undoes the registration from onShow(); removing one that
        // is absent changes nothing.
        EdgeTabStatus.listeners.remove(statusListener)
    }

    /**
     * Filled by rebuild() from PermissionChecker; stays null when reading it fails.
     */
    var pendingText: String? = null
    /**
     * Snapshot of OverlayServiceHelper.isRunning() taken on each rebuild, not updated between
     * rebuilds.
     */
    var overlayEnabled = false
    /**
     * Set by build() right after its own rebuild, cleared by the next onShow() so that show does
     * not rebuild a second time.
     */
    var justBuilt = false
    /**
     * While true, rebuild() leaves out the first-use welcome banner.
     */
    var dismissedWelcome = false

    /**
     * Converts density-independent pixels to pixels and truncates: 16 dp at density 2.75 is 44.0,
     * giving 44; 4 dp at density 1.5 gives 6.
     */
    private fun dpToPx(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()

    /**
     * Wraps one tile view and appends it to the caller's list; the return value is
     * ArrayList.add's, which is always true.
     */
    private fun addTile(
        list: ArrayList<View>, screen: HomeScreen, kind: IconKind, accent: AccentColor, title: String, badge: Int, click: () -> Any?
    ): Boolean {
        return list.add(BlockLayout(screen.context, kind, accent, title, badge, click))
    }

    /**
     * Appends a blank view whose height is the given dp value, used as vertical spacing between
     * blocks of the page.
     */
    private fun addSpacer(screen: HomeScreen, height: Int) {
        val body = screen.body
        val view = View(screen.context)
        val context = screen.context
        body.addView(
            view, ThemedViews.createLayoutParams(1, dpToPx(context, height.toFloat()), 4)
        )
    }

    /**
     * Adds a section heading with 16 dp above and 8 dp below; action, when given, is a label and
     * click pair passed on to the header builder.
     */
    private fun addSection(screen: HomeScreen, title: String, action: Pair<String, () -> Unit>?) {
        val body = screen.body
        val header = SectionHeader.sectionHeader(screen.context, title, false, action)
        body.addView(
            header,
            ThemedViews.createLayoutParams(0, 0, 7).apply {
                topMargin = dpToPx(screen.context, 16f)
                bottomMargin = dpToPx(screen.context, 8f)
            })
    }

    /**
     * Adds the "Go to" heading and one BlockLayout holding navigation tiles; tiles whose target
     * page or validator is missing are left out.
     */
    private fun addGoToSection(screen: HomeScreen) {
        addSection(screen, "Go to", null)
        val body = screen.body
        val context = screen.context

        // The summary is cast to TodaySummary inside runCatching, so a missing source, a failed
        // get() or a wrong type all give null.
        val summary = runCatching { AppConfig.todaySummary?.get() as TodaySummary? }.getOrNull()
        // Badge for the My day tile: overdue plus due today, with a missing summary counting as 0,
        // e.g. 2 overdue and 3 due today show 5.
        val dueCount = (summary?.overdue ?: 0) + (summary?.dueToday ?: 0)

        // Counts fall back to 0 when the container or queue cannot be read, which shows no badge
        // number.
        val leadCount: Int = runCatching { AppContainer.queuePlans.pendingCount() }.getOrDefault(0)

        val pendingCount: Int = runCatching { AppContainer.outboxQueue.pendingCount() }.getOrDefault(0)

        val list = ArrayList<View>()

        // Tiles are added in a fixed order; My day, Plan and Lead queue appear only when their
        // page object is non-null.
        UrlHandler.myDay?.let { addTile(list, screen, IconKind.Today, AccentColor.Orange, "My day", dueCount, ViewAttacher(screen, it, 0)) }
        AppConfig.planPage?.let { addTile(list, screen, IconKind.Calendar, AccentColor.Blue, "Plan", 0, ViewAttacher(screen, it, 1)) }
        addTile(list, screen, IconKind.Bars, AccentColor.Indigo, "Insights", 0, HostActions(screen, 6))
        UrlHandler.leadQueue?.let { addTile(list, screen, IconKind.Kanban, AccentColor.Purple, "Lead queue", leadCount, ViewAttacher(screen, it, 2)) }
        addTile(list, screen, IconKind.Phone, AccentColor.Green, "Call history", 0, HostActions(screen, 7))
        addTile(list, screen, IconKind.Send, AccentColor.Teal, "Pending saves", pendingCount, HostActions(screen, 9))
        addTile(list, screen, IconKind.Clock, AccentColor.Red, "Quiet records", 0, HostActions(screen, 10))

        // The checks tile needs a validator for this context; an exception or a null result drops
        // the tile.
        val validator = runCatching { RuleValidator.forContext(screen.context) }.getOrNull()
        validator?.let {
            addTile(list, screen, IconKind.Check, AccentColor.Purple, "Checks and rules", 0, ActionRunner2(screen, 21, it))
        }
        // All tiles collected above go into one BlockLayout added to body as a single block.
        body.addView(BlockLayout(context, list), ThemedViews.createLayoutParams(0, 0, 7))
    }

    /**
     * Shows the "Quick actions" block in one of two forms: tiles built from the user's configured
     * shortcuts when those can be read, or a fixed set of tiles based on which models settings
     * allow creating.
     */
    private fun addQuickActions(
        screen: HomeScreen, settings: AppSettings
    ) {
        val shortcuts = runCatching {
            // Shortcuts are read only when an ActivityHolder instance exists and its config is
            // enabled; ADD_SCREEN entries are filtered out. Any failure or a missing instance
            // gives null and selects the fallback form below.
            ActivityHolder.instance?.takeIf { it.config().enabled }?.shortcuts(false)?.filter {
                it.shortcut.type != RecordType.ADD_SCREEN
            }
        }.getOrNull()
        // An empty but non-null list still takes this path, giving only the Find Records tile and
        // the More tile.
        if (shortcuts != null) {
            addSection(screen, "Quick actions", null)
            // Pairs the list of (id, name) for every workspace with the id of the active one; null
            // when unavailable.
            val workspaces = runCatching {
                ActivityHolder.instance?.takeIf { it.config().enabled }?.let { repository ->
                    Pair(repository.config().workspaces.map { Pair(it.id, it.name) }, repository.activeWorkspace().id)
                }
            }.getOrNull()

            // The work mode chips appear only when there is more than one workspace to choose
            // between.
            if (workspaces != null && workspaces.first.size > 1) {
                val body = screen.body
                // indexOfFirst returns -1 when the active id is not among the workspaces; the chip
                // group then preselects the first chip.
                val index = workspaces.first.indexOfFirst { it.first == workspaces.second }
                val workspaceChipGroup = ChipGroupView(
                    screen.context,
                    workspaces.first.map { it.second },
                    setOf(if (index < 0) 0 else index),
                    false,
                    ActionLambda2(workspaces, 18, screen)
                )
                workspaceChipGroup.contentDescription = "Work mode"
                body.addView(workspaceChipGroup, ThemedViews.createLayoutParams(0, 0, 7).apply {
                    bottomMargin = dpToPx(screen.context, 12f)
                })
            }
            val list = ArrayList<View>()
            // Only the first four shortcuts become tiles; the rest go into the More menu below.
            shortcuts.take(4).forEach { shortcut ->
                val context = screen.context
                // Icon names are matched in lower case, so "Mail" and "MAIL" both select the mail
                // icon; any name not listed falls back to the target icon.
                val name = shortcut.shortcut.icon.lowercase(Locale.ROOT)
                val kind = when (name) {
                    "bolt" -> IconKind.Plus
                    "plan" -> IconKind.Today
                    "mail" -> IconKind.Mail
                    "chat" -> IconKind.Chat
                    "gear" -> IconKind.Gear
                    "sun" -> IconKind.Today
                    "clock" -> IconKind.Clock
                    "grid" -> IconKind.Grid
                    "list" -> IconKind.List
                    "note" -> IconKind.Note
                    "book" -> IconKind.Note
                    "plus" -> IconKind.Plus
                    "task" -> IconKind.Tasks
                    "tray" -> IconKind.List
                    "scan" -> IconKind.Scan
                    "user" -> IconKind.Person
                    "call" -> IconKind.Phone
                    "file" -> IconKind.Note
                    "link" -> IconKind.Link
                    "phone" -> IconKind.Phone
                    "share" -> IconKind.Send
                    "ticket" -> IconKind.Ticket
                    "check" -> IconKind.Tasks
                    "person" -> IconKind.Person
                    "search" -> IconKind.Search
                    "sliders" -> IconKind.Gear
                    "contact" -> IconKind.Person
                    "activity" -> IconKind.Clock
                    "building" -> IconKind.Building
                    "calendar" -> IconKind.Calendar
                    "add" -> IconKind.Plus
                    "email" -> IconKind.Mail
                    "meeting" -> IconKind.Calendar
                    "company" -> IconKind.Building
                    "message" -> IconKind.Chat
                    else -> IconKind.Target
                }
                // Colour of each tile comes from the shortcut's own colour setting.
                val accentColor = IconResolver.accent(shortcut.shortcut.color)
                val title = shortcut.title
                val click = HostActionTask(screen, shortcut, 0)
                list.add(BlockLayout(context, kind, accentColor, title, 0, click))
            }

            // A Find Records tile is appended unless one of the four tiles already carries that
            // title, compared ignoring case, so it never appears twice in the grid.
            if (shortcuts.take(4).none { it.title.equals("Find Records", ignoreCase = true) }) {
                val context = screen.context
                val kind = IconKind.Search
                val accentColor = AccentColor.Teal
                val click = HostActions(screen, 14)
                list.add(BlockLayout(context, kind, accentColor, "Find Records", 0, click))
            }
            // Entries of the More menu in order: shortcuts from the fifth on, My day and Plan when
            // present, then Blank form and Edit shortcuts.
            val more = ArrayList<Pair<String, () -> Any?>>()
            shortcuts.drop(4).forEach { shortcut ->
                val title = shortcut.title
                val click = HostActionTask(screen, shortcut, 1)
                more.add(title to click)
            }

            UrlHandler.myDay?.let { page ->
                val view = ViewAttacher(screen, page, 6)
                more.add("My day" to view)
            }
            AppConfig.planPage?.let { page ->
                val view = ViewAttacher(screen, page, 7)
                more.add("Plan" to view)
            }

            val blankForm = HostActions(screen, 15)
            more.add("Blank form" to blankForm)

            val editShortcuts = HostActions(screen, 17)
            more.add("Edit shortcuts" to editShortcuts)
            // The More tile is always the last tile, placed after any Find Records tile.
            list.add(screen.moreTile(more))
            val body = screen.body
            body.addView(BlockLayout(screen.context, list), ThemedViews.createLayoutParams(0, 0, 7))
            // Returning here keeps the fallback tiles below from being added as a second Quick
            // actions block.
            return
        }
        // Fallback form, used when no shortcut list could be read.
        addSection(screen, "Quick actions", null)
        val leadCount: Int = runCatching { AppContainer.queuePlans.pendingCount() }.getOrDefault(0)
        val list = ArrayList<View>()
        // The New lead tile appears only when settings allow creating leads; Find Records is
        // always added after it.
        if (settings.canCreate("lead")) {
            val c = screen.context
            val kind = IconKind.Target
            val accentColor = AccentColor.Purple
            val click = HostActions(screen, 18)
            list.add(BlockLayout(c, kind, accentColor, "New lead", 0, click))
        }
        run {
            val c = screen.context
            val kind = IconKind.Search
            val accentColor = AccentColor.Teal
            val click = HostActions(screen, 19)
            list.add(BlockLayout(c, kind, accentColor, "Find Records", 0, click))
        }
        // Only models the settings allow creating become "+ Task", "+ Contact" or "+ Ticket"
        // entries, in that order.
        val creatable = listOf("task" to "Task", "contact" to "Contact", "ticket" to "Ticket")
            .filter { settings.canCreate(it.first) }
        val more = ArrayList<Pair<String, () -> Any?>>()
        creatable.forEach { model ->
            val label = "+ " + model.second
            val click = ActionRunner2(screen, 22, model)
            more.add(label to click)
        }
        UrlHandler.myDay?.let { page ->
            val view = ViewAttacher(screen, page, 3)
            more.add("My day" to view)
        }
        UrlHandler.leadQueue?.let { page ->
            val title = if (leadCount > 0) "Lead queue (" + leadCount + ")" else "Lead queue"
            val view = ViewAttacher(screen, page, 4)
            more.add(title to view)
        }
        AppConfig.planPage?.let { page ->
            val view = ViewAttacher(screen, page, 5)
            more.add("Plan" to view)
        }
        run {
            val blankForm = HostActions(screen, 13)
            more.add("Blank form" to blankForm)
        }
        // The More tile always closes this block too, even when it holds only Blank form.
        list.add(screen.moreTile(more))
        val body = screen.body
        body.addView(BlockLayout(screen.context, list), ThemedViews.createLayoutParams(0, 0, 7))
    }

    /**
     * Adds the "Recent captures" heading with a Records link, then either an empty-state card or a
     * rounded list of up to four history entries, each a swipeable row with avatar, title, record
     * label, time and save status.
     */
    private fun addRecentCaptures(screen: HomeScreen) {
        addSection(screen, "Recent captures", Pair("Records", HostActions(screen, 5)))
        val colors = DesignSettings.colors(screen.context)
        val separator = colors.separator
        // Captures removed from the list are remembered as "time|type" keys.
        val hidden = RecentsPrefs.get(screen.context).removedKeys()
        // Removed entries are filtered out before take(4), so the list still fills up to four rows
        // from older entries; a failure reading history shows the empty state.
        val history = runCatching {
            HistoryStore.instance.loadEntries().filter {
                "${it.time}|${it.type}" !in hidden
            }.take(4)
        }.getOrElse {
            emptyList()
        }
        // Empty after filtering also counts, so hiding every entry brings back the empty-state
        // card.
        if (history.isEmpty()) {
            val body = screen.body
            val group = ToneLayout(screen.context, null, 0, 2)
            group.addView(
                BlockLayout(
                    screen.context,
                    R.drawable.ic_plus,
                    "Nothing captured yet",
                    "Tap the purple + on any screen. What you save to Odoo shows up here."
                )
            )
            body.addView(group, ThemedViews.createLayoutParams(0, 0, 7))
        } else {
            // One rounded, outline-clipped container holds all rows so their corners are cut by
            // the background.
            val view = LinearLayout(screen.context).apply {
                orientation = LinearLayout.VERTICAL
                background = ThemedViews.roundedBackground(screen.context, colors.surface, 8, separator, 16)
                ThemedViews.clipToOutline(this)
            }
            history.forEachIndexed { index, entry ->
                if (index > 0) {
                    view.addView(View(screen.context).apply {
                        setBackgroundColor(separator)
                    }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1
                    ).apply {
                        // 68 dp is the row's 16 dp start padding plus the 40 dp avatar plus its 12
                        // dp end margin, so each line starts under the text column.
                        marginStart = dpToPx(screen.context, 68f)
                    })
                }

                val rowColors = DesignSettings.colors(screen.context)
                val status = entry.status
                val url = entry.url
                val type = entry.type

                // Only the exact status "saved" counts as saved; any other value is shown as "Not
                // saved".
                val saved = status == "saved"
                val row = LinearLayout(screen.context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPaddingRelative(
                        DesignSettings.dp(screen.context, 16),
                        DesignSettings.dp(screen.context, 12),
                        DesignSettings.dp(screen.context, 12),
                        DesignSettings.dp(screen.context, 12)
                    )
                    minimumHeight = DesignSettings.dp(screen.context, 64)
                }

                val rawTitle = entry.title
                // The visible title falls back to "(no title)" when the entry's title is empty.
                val title = rawTitle.ifEmpty { "(no title)" }

                row.addView(
                    InitialsAvatar(40, screen.context, if (rawTitle.isEmpty()) type else rawTitle),
                    LinearLayout.LayoutParams(
                        DesignSettings.dp(screen.context, 40),
                        DesignSettings.dp(screen.context, 40)
                    ).apply {
                        marginEnd = DesignSettings.dp(screen.context, 12)
                    })
                // Short date and time in the device's default locale.
                val format = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT
                )
                val time = format.format(Date(entry.time))
                val texts = LinearLayout(screen.context).apply {
                    orientation = LinearLayout.VERTICAL

                    val titleView = TextStyles.text(
                        screen.context,
                        title,
                        TextStyle2.Headline,
                        rowColors.label
                    )
                    titleView.maxLines = 1
                    titleView.ellipsize = TextUtils.TruncateAt.END
                    addView(titleView)
                }

                // Model and record id are read from the saved Odoo link.
                val modelSource = url ?: ""
                // The query form is tried first, then the path form, which needs a dotted model
                // name: "#id=17&model=res.partner" gives "res.partner", "/odoo/crm.lead/42" gives
                // "crm.lead"; neither gives "".
                val model = Regex("[#?&]model=([a-z0-9_.]+)").find(modelSource)?.groupValues?.get(1)
                    ?: Regex("/odoo/([a-z0-9_]+\\.[a-z0-9_.]+)/").find(modelSource)?.groupValues?.get(1)
                    ?: ""

                val idSource = url ?: ""
                // Same order for the id: "&id=17" gives 17; "/odoo/crm.lead/42" gives 42 because
                // the number must be the last path segment before "/", "?", "#" or the end; no
                // match gives 0.
                val recordId = Regex("[#?&]id=(\\d+)").find(idSource)?.groupValues?.get(1)?.toInt()
                    ?: Regex("/odoo/(?:[^/?#]+/)+(\\d+)(?:[/?#]|$)").find(idSource)?.groupValues?.get(1)?.toInt()
                    ?: 0
                // Turns the id and model into the label shown on the second line and used by
                // decorate().
                val label = ModelLabels.describe(recordId, model)

                texts.addView(
                    TextStyles.text(
                        screen.context,
                        listOf(
                            if (!label.isBlank()) label else type,
                            time
                        ).joinToString(" \u00B7 "),
                        TextStyle2.Footnote,
                        rowColors.secondaryLabel
                    ).apply {
                        maxLines = 1
                    },
                    ThemedViews.createLayoutParams(0, 0, 7).apply {
                        topMargin = DesignSettings.dp(screen.context, 2)
                    })
                ModelLabels.decorate(row, label)
                // Company chips for the entry are added under the texts.
                CompanyChips.attach(texts, entry.companies, null, 4)
                // Width 0 with weight 1 lets the text column take the space left between avatar
                // and status chip.
                row.addView(
                    texts,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                    )
                )
                row.addView(
                    if (saved) ToneChipView(
                        screen.context,
                        Tone.Success,
                        "Saved",
                        true
                    )
                    else ToneChipView(
                        screen.context,
                        Tone.Warning,
                        "Not saved",
                        true
                    ), LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = DesignSettings.dp(screen.context, 8)
                    })
                val rowItems = ArrayList<ActionItem>()
                // Open and Copy link are offered only when the entry has a link; Remove is always
                // offered.
                if (!url.isNullOrEmpty()) {
                    rowItems.add(ActionItem("Open", R.drawable.ic_link, Tone.Accent, ClickAction(
                        screen,
                        entry,
                        0
                    )))
                    rowItems.add(ActionItem("Copy link", R.drawable.ic_copy, Tone.Info, ClickAction(
                        screen,
                        entry,
                        1
                    )))
                }
                rowItems.add(ActionItem("Remove", R.drawable.ic_trash, Tone.Danger, ClickAction(
                    screen,
                    entry,
                    2
                )))
                // The row is wrapped so the actions above appear when it is swiped.
                val wrapper = SwipeActionView(screen.context, row, rowItems)
                // Tapping the row itself is enabled only when there is a link to open.
                if (!url.isNullOrEmpty()) {
                    row.isClickable = true
                    row.setOnClickListener(ActionClickListener(screen, 11, entry))
                }
                // Spoken summary of the row, e.g. "Follow-up call. lead. Saved. " followed by the
                // formatted time.
                wrapper.contentDescription =
                    "$title. $type. ${if (saved) "Saved" else "Not saved"}. $time"
                view.addView(wrapper, ThemedViews.createLayoutParams(0, 0, 7))
            }
            // The list is added before the hint text, so the hint sits under the rows.
            screen.body.addView(view, ThemedViews.createLayoutParams(0, 0, 7))
            val body = screen.body
            val note = TextStyles.text(
                screen.context,
                "Swipe a row for Open, Copy link and Remove. Touch and hold works too.",
                TextStyle2.Footnote, colors.secondaryLabel
            )
            note.setPaddingRelative(
                DesignSettings.dp(
                    screen.context,
                    8
                ),
                DesignSettings.dp(screen.context, 8),
                DesignSettings.dp(screen.context, 8),
                0
            )
            body.addView(note, ThemedViews.createLayoutParams(0, 0, 7))
        }
    }

    /**
     * Opens a record link: a registered record opener takes precedence; without one the host opens
     * the link with "Home" as the second argument.
     */
    fun navigate(url: String) {
        val opener = UrlHandler.recordOpener
        if (opener != null) {
            opener.open(context, url, "")
            return
        }
        host.openUrl(url, "Home")
    }

    /**
     * Must run before any other member that reads context, since it sets host first. The header
     * gets one Settings icon button, and its content area becomes body.
     */
    override fun build(host: Navigator): View {
        this.host = host
        this.controller = AppNavigator(host)
        DesignSettings.colors(host.context)
        scaffold = HeaderBar(
            host.context,
            "Quick Capture",
            null,
            listOf(
                IconButtons.create(host.context, R.drawable.ic_gear, "Settings", NavAction(host, 24))
            )
        )
        body = scaffold.content
        rebuild()
        // Set after rebuild() so the first onShow() that follows skips a redundant rebuild.
        justBuilt = true
        return scaffold
    }

    /** Opens the capture form on [model], or on the default record type when it is null. */
    /** Opens a new capture of the model labelled [label] (the "+ Task" links, Callback2 kind 22). */
    fun open(label: String) = openCapture(OdooModels.allModels().firstOrNull { it.label == label }?.id)

    /**
     * A null model opens DraftsPage with no preset; otherwise the model is passed as presetModel.
     */
    fun openCapture(model: String?) = host.navigateTo(if (model == null) DraftsPage() else DraftsPage(presetModel = model))

    /**
     * Builds the grey More tile and then sets a click listener that carries the given list of
     * label and action pairs.
     */
    fun moreTile(items: ArrayList<Pair<String, () -> Any?>>) =
        BlockLayout(context, IconKind.More, AccentColor.Gray, "More", 0, ValueSupplier(7)).also {
            it.setOnClickListener(
                ActionClickListener(
                    this,
                    10,
                    items
                )
            )
        }

    /**
     * Rebuilds the whole page from current data. Requires build() to have set host and body.
     * removeAllViews() first means repeated calls never stack duplicate sections.
     */
    fun rebuild() {
        DesignSettings.colors(context)
        body.removeAllViews()
        val settings = SettingsRepository.current()
        // A failure building the compact status gives null, which later switches to the full setup
        // card.
        val statusView = runCatching {
            SetupRows.compactStatus(host, HostActions(this, 0))
        }.getOrNull()
        val topContext = context
        // Horizontal row holding the company filter on the start side and the compact status on
        // the end side.
        val topRow = LinearLayout(topContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The filter is shown only when the active companies can be read and are non-null.
        runCatching { CompanyContext.activeCompanies }.getOrNull()?.let { profile ->
            val active = CompanyContext.activeState
            // When the selected id is null or reading it throws, 0 is used.
            val activeId = runCatching { active?.resolveSelectedId() ?: 0 }.getOrDefault(0)
            val companies = profile.orderedCompanies().map { info ->
                CompanyItem(profile.ancestorChain(info.id).size - 1, info.id.toLong(), info.getDisplayName(), info.id == activeId)
            }
            topRow.addView(
                CompanyFilterView(
                    context,
                    ArrayList(companies),
                    true,
                    ItemSelectionListener(active, 0)
                ),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        if (statusView != null) {
            // A zero-width view with weight 1 fills the gap so the status view is pushed to the
            // end of the row.
            topRow.addView(View(context), LinearLayout.LayoutParams(0, 1, 1.0f))
            topRow.addView(
                statusView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(context, 44f)
                )
            )
        }
        // The row and its 8 dp spacer are added only when at least one of the two parts is
        // present.
        if (topRow.childCount > 0) {
            body.addView(topRow, ThemedViews.createLayoutParams(0, 0, 7))
            addSpacer(this, 8)
        }
        // null while the side rail is off or reading it fails; DelayedCheckTask compares it.
        pendingText = runCatching {
            PermissionChecker(context).currentTimeText()?.first
        }.getOrNull()
        overlayEnabled = OverlayServiceHelper.isRunning()
        // Without the compact status the full setup card is shown instead.
        if (statusView == null) {
            val screenHost = host
            val onChanged = HostActions(this, 21)
            val ctx = screenHost.context
            val colors = DesignSettings.colors(ctx)
            val secondary = colors.secondaryLabel
            val primary = colors.label
            val warning = colors.warning
            // Session, onboarding state and the report built from them drive every line of the
            // setup card.
            val session = app.util.ViewFactory.getConstants(ctx)
            val snapshot = app.util.ViewFactory.getOnboardingStore(ctx)
            val report = AssistStatus2.buildStatus(session, snapshot.state.method)
            val steps = report.steps as ArrayList<TitledEntry>
            // The card counts as ready only when the report status is StepStatus.READY.
            val ready = (report.status as StepStatus) == StepStatus.READY
            val card = ToneLayout(ctx, null, 16, 2)
            // In the APPLE design style, while setup is not ready and steps remain, only one
            // compact row with the first step and its button is shown.
            if (DesignSettings.style() == DesignStyle.APPLE && !ready && steps.isNotEmpty()) {
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                row.addView(
                    IconViewFactory.create(ctx, R.drawable.ic_warning, warning, 22),
                    LinearLayout.LayoutParams(DesignSettings.dp(ctx, 22), DesignSettings.dp(ctx, 22)).apply {
                        marginEnd = DesignSettings.dp(ctx, 12)
                    })
                val tv = TextStyles.text(
                    ctx, "${steps.first().title}${if (steps.size > 1) " (+${steps.size - 1})" else ""}",
                    TextStyle2.SubheadStrong, primary
                )
                ViewCompat.setAccessibilityHeading(tv, true)
                row.addView(tv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val step = steps.first()
                row.addView(
                    ButtonFactory.sizedPrimaryButton(
                        ctx,
                        step.value.orEmpty(),
                        ButtonSize.COMPACT,
                        BulkAction(screenHost, step, session, snapshot, onChanged, 0)
                    ), LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                card.addView(row)
            } else {
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val badge = FrameLayout(ctx).apply {
                    // Badge fill and icon follow readiness: green check when ready, warning icon
                    // otherwise.
                    background = ThemedViews.roundedBackground(
                        ctx,
                        if (ready) colors.successFill else colors.warningFill,
                        14,
                        0,
                        24
                    )
                }
                badge.addView(
                    IconViewFactory.create(
                        ctx, if (ready) R.drawable.ic_check else R.drawable.ic_warning,
                        if (ready) colors.success else warning, 26
                    ),
                    FrameLayout.LayoutParams(
                        DesignSettings.dp(ctx, 26),
                        DesignSettings.dp(ctx, 26),
                        Gravity.CENTER
                    )
                )
                row.addView(
                    badge,
                    LinearLayout.LayoutParams(
                        DesignSettings.dp(ctx, 48),
                        DesignSettings.dp(ctx, 48)
                    ).apply {
                        marginEnd = DesignSettings.dp(ctx, 14)
                    }
                )
                val texts = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                }
                texts.addView(
                    TextStyles.text(
                        ctx,
                        report.title as String,
                        TextStyle2.Title3,
                        primary
                    ).also { ViewCompat.setAccessibilityHeading(it, true) })
                texts.addView(
                    TextStyles.text(
                        ctx,
                        report.detail as String,
                        TextStyle2.Subhead,
                        secondary
                    ), ThemedViews.createLayoutParams(0, 0, 7).apply {
                        topMargin = DesignSettings.dp(ctx, 2)
                    })
                row.addView(
                    texts, LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                    )
                )
                card.addView(row)

                // Failing to read the server gives null, so the server name below becomes empty.
                val server = runCatching {
                    SessionManager.currentServer()
                }.getOrNull()
                // Connected requires a session that has not expired.
                val connected = session.hasSession() && !session.isExpired()
                // Drops the scheme and keeps at most 30 characters of the server address.
                val serverName = server?.url?.removePrefix("https://")?.removePrefix("http://")?.take(30) ?: ""

                // Expired takes the "Login expired" text only when not connected; without a
                // session it reads "Odoo: not connected".
                val connection = if (connected) "Odoo: $serverName" else if (session.isExpired()) "Login expired" else "Odoo: not connected"
                // Assistant-only sessions always show Assistant; otherwise the stored mode is
                // used, defaulting to Assistant when none is stored.
                val mode = if (session.assistantOnly()) SetupMode.ASSISTANT else (snapshot.state.mode
                    ?: SetupMode.ASSISTANT)
                card.addView(
                    TextStyles.text(
                        ctx, "$connection  \u00b7  ${if (mode == SetupMode.ASSISTANT) "Assistant" else "Screen sharing"}",
                        TextStyle2.Footnote, secondary
                    ), ThemedViews.createLayoutParams(0, 0, 7).apply {
                        topMargin = DesignSettings.dp(ctx, 12)
                    })
                // The first step becomes a small link when setup is ready and a full-width primary
                // button otherwise; with no steps neither is added.
                steps.firstOrNull()?.let { step ->
                    if (ready) card.addView(
                        ButtonFactory.link(
                            ctx,
                            step.actionLabel,
                            null,
                            BulkAction(screenHost, step, session, snapshot, onChanged, 1)
                        ),
                        ThemedViews.createLayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 4
                        ).apply { topMargin = DesignSettings.dp(ctx, 4) })
                    else card.addView(
                        ButtonFactory.primary(
                            ctx,
                            step.actionLabel,
                            null,
                            BulkAction(screenHost, step, session, snapshot, onChanged, 2)
                        ), ThemedViews.createLayoutParams(0, 0, 7).apply {
                            topMargin = DesignSettings.dp(ctx, 14)
                        })
                }

                // The guide link shows the total step count and appears only when more than one
                // step remains while not ready.
                if (!ready && steps.size > 1) card.addView(
                    ButtonFactory.link(
                        ctx, "Setup guide (${steps.size} steps)", R.drawable.ic_chevron_right,
                        MenuAction(screenHost, 12)
                    ), ThemedViews.createLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4
                    ).apply { topMargin = DesignSettings.dp(ctx, 4) })
            }
            body.addView(card, ThemedViews.createLayoutParams(0, 0, 7))
        }
        // Saves that were retried or have waited longer than two minutes.
        val waitingCount = runCatching {
            val now = System.currentTimeMillis()
            // Example: an item enqueued 90 seconds ago with no attempts is not counted; at 150
            // seconds, or after one retry, it is.
            AppContainer.outboxQueue.waitingItems().count { it.attempts > 0 || now - it.enqueuedAt > 120_000L }
        }.getOrDefault(0)
        val attentionCount = runCatching {
            // Items in ATTENTION status get their own warning banner, below the waiting banner.
            AppContainer.outboxQueue.all().count { it.status == ItemStatus.ATTENTION }
        }.getOrDefault(0)
        if (waitingCount > 0) {
            addSpacer(this, 12)
            body.addView(
                ToneBanner(
                    context, Tone.Info, "$waitingCount save${if (waitingCount > 1) "s" else ""} waiting", null,
                    "View", HostActions(this, 22)
                ), ThemedViews.createLayoutParams(0, 0, 7)
            )
        }
        if (attentionCount > 0) {
            addSpacer(this, 12)
            body.addView(
                ToneBanner(
                    context, Tone.Warning,
                    "$attentionCount save${if (attentionCount > 1) "s" else ""} need${if (attentionCount > 1) "" else "s"} your attention",
                    "Odoo did not accept ${if (attentionCount > 1) "them" else "it"}. Open to see why and fix or remove ${if (attentionCount > 1) "them" else "it"}.",
                    "View", HostActions(this, 23)
                ), ThemedViews.createLayoutParams(0, 0, 7)
            )
        }
        // Reading call settings or SIMs may throw; runCatching then drops the SIM banner without
        // affecting the rest of the page.
        runCatching {
            val callSettings = CallOverlayManager.store(context).read()
            val sims = SimSupport.activeSims(context)
            // The check gets the stored work SIM, known SIMs, active SIMs, whether the prompt was
            // dismissed and whether the call feature is on; null means there is nothing to show.
            val issue = SimSupport.checkWorkSim(
                callSettings.workSimId,
                callSettings.knownSims.toSet(),
                sims,
                callSettings.simPromptDismissed,
                callSettings.enabled
            )
            if (issue != null) {
                addSpacer(this, 12)
                body.addView(
                    ToneBanner(
                        context, if (issue.needsChoice) Tone.Info else Tone.Warning,
                        if (issue.needsChoice) "Which SIM is for work?" else "SIM not found", issue.message,
                        "Choose", HostActions(this, 24)
                    ), ThemedViews.createLayoutParams(0, 0, 7)
                )
            }
        }
        // The welcome banner is offered only before setup is done and until dismissed on this
        // screen instance.
        if (!dismissedWelcome && !settings.setupDone) {
            val noHistory = runCatching {
                // A failure reading history is treated as no history, so the banner still shows.
                HistoryStore.instance.loadEntries().isEmpty()
            }.getOrDefault(true)
            if (noHistory) {
                addSpacer(this, 12)
                val welcome = ToneBanner(
                    context, Tone.Info, "New here?", null,
                    "Start", HostActions(this, 25)
                )
                val onDismiss = HostActions(this, 1)
                val dismiss = IconViewFactory.create(
                    welcome.context, R.drawable.ic_close,
                    DesignSettings.colors(welcome.context).secondaryLabel, 18
                ).apply {
                    // An 18 dp icon with 15 dp padding on each side fills the 48 dp box it is
                    // placed in below (18 + 15 + 15 = 48).
                    setPadding(
                        DesignSettings.dp(welcome.context, 15),
                        DesignSettings.dp(welcome.context, 15),
                        DesignSettings.dp(welcome.context, 15),
                        DesignSettings.dp(welcome.context, 15)
                    )
                    contentDescription = "Dismiss"
                    isClickable = true
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    setOnClickListener(ClickHandler(16, onDismiss))
                }
                welcome.addView(
                    dismiss, ThemedViews.createLayoutParams(
                        DesignSettings.dp(welcome.context, 48),
                        DesignSettings.dp(welcome.context, 48), 4
                    )
                )
                body.addView(welcome, ThemedViews.createLayoutParams(0, 0, 7))
            }
        }
        // Section keys come from the active workspace when the ActivityHolder config is enabled;
        // otherwise, or on failure, the default order is used.
        val sections: List<String>? = runCatching {
            ActivityHolder.instance?.takeIf { it.config().enabled }?.activeWorkspace()
                ?.sections?.map { it.key }
        }.getOrNull()
        val order = sections ?: listOf("quick", "today", "recents", "apps")
        // Without a "quick" entry the Go to tiles are added first, so they still appear.
        if (!order.contains("quick")) {
            addGoToSection(this)
        }
        // Keys are handled in the order given; keys with no branch here, such as "apps", add
        // nothing.
        for (section in order) {
            when (section) {
                "quick" -> {
                    addQuickActions(this, settings)
                    // Go to follows quick actions directly, so it appears once for each "quick"
                    // key.
                    addGoToSection(this)
                }

                "today" -> {
                    addSection(this, "Today", null)
                    val todayHost = host
                    val onTodayChanged = HostActions(this, 20)
                    // The shared today panel is preferred; if building it fails or gives null, a
                    // simple card is built from the summary instead.
                    val panel = runCatching {
                        TodaySection.build(todayHost, onTodayChanged)
                    }.getOrNull()
                    val todayContent = panel ?: run {
                        val colors = DesignSettings.colors(context)
                        val ctx = context

                        val card = ToneLayout(ctx, null, 0, 6)
                        val todaySummary = runCatching { AppConfig.todaySummary?.get() as TodaySummary? }.getOrNull()
                        val myDay = UrlHandler.myDay
                        if (todaySummary != null) {
                            val overdue = todaySummary.overdue
                            // Both counts 0 give the quiet message; otherwise non-zero parts are
                            // joined, e.g. 3 overdue and 1 due today give "3 overdue · 1 due
                            // today", and 0 overdue with 2 due gives "2 due today".
                            val due = if (overdue == 0 && todaySummary.dueToday == 0) {
                                "Nothing due today. Enjoy the quiet."
                            } else {
                                val txtOverdue = if (overdue > 0) "$overdue overdue" else null
                                val dueToday = todaySummary.dueToday
                                listOfNotNull(txtOverdue, if (dueToday > 0) "$dueToday due today" else null, null)
                                    .joinToString("  \u00b7  ")
                            }
                            card.addView(TextStyles.text(context, due, TextStyle2.Headline, colors.label))
                            // A red chip repeats the overdue count only when there is at least one
                            // overdue item.
                            if (todaySummary.overdue > 0) card.addView(
                                ToneChipView(
                                    context, Tone.Danger, "${todaySummary.overdue} overdue",
                                    true
                                ), ThemedViews.createLayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 4
                                ).apply { topMargin = dpToPx(context, 8f) })
                        } else {
                            card.addView(TextStyles.text(context, "Today", TextStyle2.Headline, colors.label))
                            card.addView(
                                TextStyles.text(
                                    context,
                                    if (myDay != null) "Overdue and due-today activities, your tasks and leads without a next step."
                                    else "Connect Odoo to see what is due today.",
                                    TextStyle2.Subhead, colors.secondaryLabel
                                ), ThemedViews.createLayoutParams(0, 0, 7).apply {
                                    topMargin = dpToPx(context, 4.0f)
                                })
                        }
                        // The fallback card opens My day when tapped, but only when that page
                        // exists.
                        if (myDay != null) {
                            card.isClickable = true
                            card.isFocusable = true
                            card.contentDescription = "My day"
                            card.setOnClickListener(ActionClickListener(this, 9, myDay))
                        }
                        card
                    }
                    body.addView(
                        todayContent,
                        ThemedViews.createLayoutParams(0, 0, 7)
                    )
                    val cardsHost = host
                    val onCardChanged = HostActions(this, 11)
                    // Action and info cards each appear only when non-null; a failure while
                    // building either drops both.
                    val cards = runCatching {
                        listOfNotNull(HomeCards.actionCard(cardsHost, onCardChanged), HomeCards.infoCard(cardsHost))
                    }.getOrElse { emptyList() }
                    cards.forEach { card ->
                        body.addView(
                            card,
                            ThemedViews.createLayoutParams(0, 0, 7)
                                .apply { topMargin = dpToPx(context, 12.0f) })
                    }
                }

                "recents" -> {
                    addRecentCaptures(this)
                }
            }
        }
        // Tools is added after all configured sections, whatever order was used.
        addSection(this, "Tools", null)
        // One grouped list holding the five navigation rows in fixed order.
        val group = GroupLayout(14, context, null, null)
        group.addRow(
            SettingsRow(
                context,
                "All apps",
                subtitle = "Your Odoo apps and menus",
                icon = R.drawable.ic_grid,
                tint = AccentColor.Purple,
                accessory = Accessory.CHEVRON,
                onClick = HostActions(this, 2)
            )
        )

        group.addRow(
            SettingsRow(
                context,
                "Records panel",
                subtitle = "The optional side rail: look up the customer on screen",
                icon = R.drawable.ic_list,
                tint = AccentColor.Gray,
                accessory = Accessory.CHEVRON,
                onClick = HostActions(this, 3)
            )
        )

        group.addRow(
            SettingsRow(
                context,
                "Setup checklist",
                subtitle = "What is set up and what is left, with progress",
                icon = R.drawable.ic_check,
                tint = AccentColor.Green,
                accessory = Accessory.CHEVRON,
                onClick = HostActions(this, 8)
            )
        )

        group.addRow(
            SettingsRow(
                context,
                "Drafts",
                subtitle = "Forms you kept to finish later",
                icon = R.drawable.ic_edit,
                tint = AccentColor.Gray,
                accessory = Accessory.CHEVRON,
                onClick = HostActions(this, 12)
            )
        )

        group.addRow(
            SettingsRow(
                context,
                "Help",
                icon = R.drawable.ic_book,
                tint = AccentColor.Blue,
                accessory = Accessory.CHEVRON,
                onClick = HostActions(this, 16)
            )
        )

        // The group is the last view added, so it always ends the page.
        body.addView(
            group,
            ThemedViews.createLayoutParams(0, 0, 7)
        )
    }
}
