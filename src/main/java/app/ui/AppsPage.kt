/*
 * Builds the apps screen: a search box, a status line, a row of links and a body of app tiles or
 * rows drawn from the cached menu discovery and the launcher settings. build creates the views and
 * sets host, kit, act, body and info, which render, addSection and the view builders all use, so
 * build must run first. render reads settings and discovery afresh on each call, narrows entries
 * by the query through SearchMatcher, then draws pinned apps first and the rest either as one
 * untitled block while searching or grouped by category. Typing and togglePin both end in render,
 * which clears and refills body.
 */
package app.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.NavAction
import app.calls.TaskRunner
import app.form.AppSettings
import com.synoria.capture.nav.AppItem
import app.menu.AppMenus
import com.synoria.capture.nav.AppMenus2
import app.menu.ErrorMessages
import app.menu.LauncherConfig
import app.menu.MenuBuilder
import app.menu.SearchItem
import app.menu.SearchMatcher
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** The Odoo apps screen. Pinned apps first, then sections by category, with search. */
class AppsPage : Page() {

    /**
     * These lateinit fields are set only in build, so calling render, loadApps or togglePin before
     * build throws UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator
    lateinit var kit: WidgetKit
    lateinit var act: AppNavigator
    lateinit var body: LinearLayout
    lateinit var info: TextView

    /**
     * Blank means no filtering, and the non-pinned apps are grouped by category; any other text
     * switches render to ranked search.
     */
    var query: String = ""
    /**
     * When non-null it replaces the computed status text and turns the status line to the warning
     * colour.
     */
    var message: String? = null

    override fun getTitle(): String = "Odoo apps"

    override fun build(host: Navigator): View {
        this.host = host
        kit = WidgetKit(host.getContext())
        act = AppNavigator(host)
        // Reset so a rebuilt page starts unfiltered, matching its new empty search field.
        query = ""

        // The section's primary view is the page root returned at the end, and its secondary view
        // holds the content added below.
        val section = kit.createSection("Odoo apps", NavAction(host, AppsPage.Companion.ACTION_HOME), true)
        val content = section.secondary

        val search: EditText = kit.createEditText("Search apps")
        content.addView(search, kit.createLayoutParams())

        info = kit.createFootnote("", kit.colors.primaryText)
        content.addView(info, kit.createLayoutParams(top = 6))

        val actionRow: LinearLayout = kit.createRow()
        actionRow.addView(kit.createLinkRow("Refresh", TaskRunner(9, this)))
        // The link names the layout it switches to: with layout "grid" it reads "List view".
        // addSection draws anything other than "list" as a grid.
        val isGrid: Boolean = (AppSettings.settings.launcher.layout == "grid")
        actionRow.addView(
            kit.createLinkRow(
                (if (isGrid) "List view" else "Grid view"), NavAction(
                    host,
                    AppsPage.Companion.ACTION_TOGGLE_LAYOUT
                )
            )
        )
        actionRow.addView(kit.createLinkRow("Customise", NavAction(host, AppsPage.Companion.ACTION_LAUNCHER)))
        content.addView(actionRow)

        body = kit.createColumn()
        content.addView(body, kit.createLayoutParams(top = 6))

        // Each text change stores the new query and rebuilds the whole body at once; info and body
        // already exist by this point.
        kit.bindTextChanges(search) { newQuery: String ->
            query = newQuery
            render()
            Unit
        }

        // The first render uses whatever discovery is cached, or none, so the screen is filled
        // before any server read.
        render()
        // With no server URL configured, no read is started. Otherwise a discovery read 10 hours
        // ago is kept, and one read 13 hours ago triggers a reload.
        if (ErrorMessages.getServerUrl().length > 0) {
            val store = act.navStore
            val discovered: AppMenus2? = store.loadDiscovery()
            // Read the menus again when they are missing or older than 12 hours.
            if (discovered == null || (store.clock() - discovered.readAt) >= 43200000L) {
                // Quiet, so this automatic read leaves the title unchanged.
                loadApps(true)
            }
        }

        return section.primary
    }

    /**
     * When not quiet, a progress title is shown first. In both cases the work goes to
     * act.launchTask as a LanguageSettings built from this page and the flag.
     */
    fun loadApps(quiet: Boolean) {
        if (!quiet) {
            host.setTitle("Reading apps from Odoo…")
        }
        act.launchTask(LanguageSettings(this, quiet))
    }

    /**
     * Keeps no results between calls: visible entries come from MenuBuilder on every render, so
     * changed settings or discovery show up on the next call.
     */
    fun render() {
        val settings: LauncherConfig = AppSettings.settings.launcher
        val discovered: AppMenus2? = act.navStore.loadDiscovery()
        var entries: List<AppItem> =
            MenuBuilder.getVisibleMenuItems(discovered, settings)
        // Each entry is wrapped with itself as payload, ranked, then unwrapped in rank order.
        // Entries missing from the ranking are dropped, and the payload cast holds because every
        // item was built here.
        if (!query.isBlank()) {
            val items: ArrayList<SearchItem> = ArrayList<SearchItem>(entries.size)
            for (entry in entries) {
                items.add(SearchItem(entry.id, entry.label, entry.keywords, entry.subtitle, payload = entry))
            }
            val ranked = SearchMatcher.rankItems(query, items, emptyList())
            val narrowed: MutableList<AppItem> = ArrayList<AppItem>()
            for (hit in ranked) {
                narrowed.add(hit.item.payload as AppItem)
            }
            entries = narrowed
        }

        // Priority: message, then the not-connected note, then the no-discovery note, then a count
        // with the read time in the device's short date-time format.
        info.setTextColor(if (message != null) kit.colors.warningText else kit.colors.primaryText)
        info.setText(
            message ?:
            (if (ErrorMessages.getServerUrl().isEmpty()) "Odoo is not connected: showing the standard apps. Connect Odoo in Settings to see your own."
            else if (discovered == null) "Showing the standard apps until Odoo's menus have been read."
            // Destinations are not counted as apps.
            else entries.count { it.kind != "dest" }.toString() + " apps from your Odoo, read " + DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(discovered.readAt)) + ".")
        )

        // Clearing first keeps repeated renders from stacking views. With no entries, only the
        // hint is shown and no sections are drawn.
        body.removeAllViews()
        if (entries.isEmpty()) {
            body.addView(kit.createFootnote("No apps match. Try Customise to switch more apps on.", kit.colors.primaryText))
            return
        }

        // Maps category keys to display labels. Keys with no label fall back to the raw key below.
        val sections: Map<String?, String?> =
            AppMenus.categories.associateBy({ it.key }, { it.value })

        // Two passes split the entries into pinned and others, each keeping the order of entries,
        // which is rank order while searching.
        val pinned: MutableList<AppItem> = ArrayList<AppItem>()
        for (entry1 in entries) {
            if (entry1.pinned) {
                pinned.add(entry1)
            }
        }
        val others: MutableList<AppItem> = ArrayList<AppItem>()
        for (entry2 in entries) {
            if (!entry2.pinned) {
                others.add(entry2)
            }
        }

        // Pinned apps always come first, both when searching and when browsing, and the section is
        // skipped when empty.
        if (!pinned.isEmpty()) {
            addSection("Pinned", pinned, settings)
        }

        // While searching, the rest go in one untitled block so category grouping does not break
        // up the ranked order.
        if (!query.isBlank()) {
            addSection(null, others, settings)
            return
        }

        // LinkedHashMap keeps groups in first-seen order before sorting, and a null groupName
        // forms its own group.
        val groups: MutableMap<String?, MutableList<AppItem>> =
            LinkedHashMap<String?, MutableList<AppItem>>()
        for (entry3 in others) {
            val group: String? = entry3.groupName
            var bucket: MutableList<AppItem>? = groups.get(group)
            if (bucket == null) {
                bucket = mutableListOf<AppItem>()
                groups.put(group, bucket)
            }
            bucket.add(entry3)
        }
        for (group in groups.entries.sortedWith(GroupComparator(0))) {
            val key: String? = group.key
            // A null key leaves label null, so that group is drawn without a header.
            var label: String? = sections.get(key)
            if (label == null) {
                label = key
            }
            addSection(label, group.value, settings)
        }
    }

    /**
     * A null title means no header. Layout "list" gives one row per item, and any other value
     * gives a grid three columns wide.
     */
    fun addSection(title: String?, items: List<AppItem>, settings: LauncherConfig) {
        if (title != null) {
            val label: TextView = kit.createText(title.uppercase(), 11.5f, kit.colors.primaryText, true)
            label.setPadding(kit.dp(4), kit.dp(14), 0, kit.dp(6))
            body.addView(label, kit.createLayoutParams())
        }
        if (settings.layout == "list") {
            for (entry in items) {
                body.addView(createListRow(entry.label, entry, (entry.pinned)), kit.createLayoutParams())
            }
            return
        }
        // Example: 7 items make chunks of 3, 3 and 1, and the last row gets two empty weighted
        // views. Each cell has width 0 and weight 1, so cells split the row equally.
        for (rowItems in items.chunked(3)) {
            val row: LinearLayout = LinearLayout(host.getContext())
            row.setOrientation(LinearLayout.HORIZONTAL)
            for (item in rowItems) {
                row.addView(createTile(item.label, item, item.pinned), kit.createLayoutParams(width = 0, bottom = 6, start = 3, end = 3, weight = 1f))
            }
            // Empty cells keep the last row's tiles the same width.
            for (i in rowItems.size..<3) {
                row.addView(View(host.getContext()), kit.createLayoutParams(width = 0, weight = 1f))
            }
            body.addView(row, kit.createLayoutParams())
        }
    }

    /** The icon tile view for an app. */
    private fun createTile(title: String, entry: AppItem, pinned: Boolean): View {
        val tile: LinearLayout = kit.createColumn()
        tile.setGravity(Gravity.CENTER_HORIZONTAL)
        tile.setMinimumHeight(kit.dp(92))
        tile.setPadding(kit.dp(4), kit.dp(10), kit.dp(4), kit.dp(8))
        tile.setBackground(kit.makeBackground(kit.colors.cardFill, 12))
        tile.setClickable(true)
        tile.setFocusable(true)

        // The icon is the title's initial from initialOf, in a 44dp rounded box.
        val icon: TextView = kit.createText(initialOf(title), 20f, kit.colors.accentText, true)
        icon.setGravity(Gravity.CENTER)
        icon.setBackground(kit.makeBackground(kit.colors.tileFill, 22))
        tile.addView(icon, kit.createLayoutParams(width = kit.dp(44), height = kit.dp(44)))

        // A star prefix marks pinned apps. Long names wrap to two lines, then end in an ellipsis.
        val name: TextView = kit.createText((if (pinned) "★ " else "") + title, 12.5f, kit.colors.secondaryText, false)
        name.setGravity(Gravity.CENTER)
        name.setMaxLines(2)
        name.setEllipsize(TextUtils.TruncateAt.END)
        name.setPadding(0, kit.dp(6), 0, 0)
        tile.addView(name, kit.createLayoutParams())

        // For screen readers, the description adds "Pinned." and, for destinations, the subtitle,
        // which the tile itself does not display.
        tile.setContentDescription((if (pinned) "Pinned. " else "") + title + (if (entry.kind == "dest") ", " + entry.subtitle else ""))
        tile.setOnClickListener(ActionClickListener(this, entry, 0))
        tile.setOnLongClickListener(LongClickHandler(this, entry, 1))
        return tile
    }

    /** The row view for an app. */
    private fun createListRow(title: String, entry: AppItem, pinned: Boolean): View {
        val row: LinearLayout = kit.createRow()
        row.setMinimumHeight(kit.dp(52))
        row.setPadding(kit.dp(6), kit.dp(4), kit.dp(6), kit.dp(4))
        row.setClickable(true)
        row.setFocusable(true)

        val label: TextView = kit.createText(initialOf(title), 16f, kit.colors.accentText, true)
        label.setGravity(Gravity.CENTER)
        label.setBackground(kit.makeBackground(kit.colors.tileFill, 20))
        row.addView(label, kit.createLayoutParams(width = kit.dp(36), height = kit.dp(36), end = 12))

        val text: LinearLayout = kit.createColumn()
        text.addView(kit.createText(title, 15f, kit.colors.secondaryText, true))
        // Only destination entries show a subtitle line under the title.
        if (entry.kind == "dest") text.addView(
            kit.createText(
                entry.subtitle,
                12f,
                kit.colors.primaryText,
                false
            )
        )
        // Width 0 with weight 1 lets the text take the remaining space, pushing any star to the
        // row's end.
        row.addView(text, kit.createLayoutParams(width = 0, weight = 1f))

        if (pinned) row.addView(kit.createText("★", 16f, -0x6b00, false))
        row.setContentDescription((if (pinned) "Pinned. " else "") + title)
        row.setOnClickListener(ActionClickListener(this, entry, 1))
        row.setOnLongClickListener(LongClickHandler(this, entry, 0))
        return row
    }

    /**
     * pin returns the new config and an optional error. On error, only the title changes and
     * nothing is saved or redrawn. Otherwise the title reports the state found in the returned
     * config, and render redraws from settings.
     */
    fun togglePin(entry: AppItem) {
        val settings: LauncherConfig = AppSettings.settings.launcher
        val result: Pair<LauncherConfig, String?> =
            settings.pin(entry.id)
        val error: String? = result.second
        if (error != null) {
            host.setTitle(error)
            return
        }
        AppSettings.updateSettings(SettingsMapper(result, 0))
        host.setTitle(
            if (result.first.pinned.contains(entry.id)) "Pinned ${entry.label}" else "Unpinned ${entry.label}"
        )
        render()
    }

    companion object {
        private const val ACTION_HOME = 4
        private const val ACTION_TOGGLE_LAYOUT = 5
        private const val ACTION_LAUNCHER = 6

        /**
         * Trims, takes the first character and uppercases it with Locale.ROOT so the device locale
         * cannot change it. "  sales" gives "S", and an empty or blank title gives "•".
         */
        fun initialOf(title: String): String {
            val letter: String = title.trim().take(1).uppercase(Locale.ROOT)
            return if (letter.isEmpty()) "•" else letter
        }
    }
}
