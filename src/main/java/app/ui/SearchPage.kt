/*
 * Combines a command palette (create actions, apps, help) with a debounced record search in one
 * input, and shows the results as a grouped, scrollable list. build wires up the filter bar, the
 * scope chips, a status line and the list. render then rebuilds every row from a PaletteState
 * snapshot whenever the query, the scope, the favourites or the search results change. Typing goes
 * through scheduleSearch, which either clears the record rows or posts a delayed startSearch.
 * startSearch cancels earlier jobs and bumps searchGeneration before launching a SearchCoroutine.
 * Favourites and unavailable-type labels are loaded per connection target and feed back into
 * render.
 */
package app.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.activity.ActivityHolder
import app.calls.TaskRunnable
import app.calls.TaskRunner
import app.companies.CompanyChips
import app.form.AppSettings
import app.menu.ErrorMessages
import app.menu.FilterMode
import app.menu.MenuBuilder
import app.menu.PaletteBuilder
import app.menu.PaletteItem
import app.menu.PaletteKind
import app.menu.PaletteState
import app.menu.RecordRef
import app.menu.ModelRecord
import app.menu.AppEntry
import app.menu.CaptureSuggestion
import app.menu.SearchMatcher
import app.menu.ShortcutItem
import app.shortcut2.RecordType
import app.ui3.InitialsAvatar
import app.ui3.SearchFilterBar
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.QuickFindViews
import app.util.UrlHandler
import app.settings2.CaptureHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/** Unified search: command palette and record search in one input. */
class SearchPage(
    val initialQuery: String = "",
    val accountLabel: String = "",
    /** Opening scope. */
    val defaultScope: FilterMode = FilterMode.ALL,
    /** Runs the record search on open when there is a starting query. */
    val autoSearch: Boolean = false,
    val preferModels: List<String> = emptyList<String>(),
) : Page() {

    override fun getTitle() = "Search & create"

    /**
     * These views and helpers are assigned only in build, and render, setScope and setStatus use
     * them, so those methods must not run before build.
     */
    lateinit var host: Navigator
    lateinit var kit: WidgetKit
    lateinit var act: AppNavigator
    lateinit var facetBar: SearchFilterBar
    lateinit var input: EditText
    lateinit var list: LinearLayout
    lateinit var status: TextView
    lateinit var scopeChips: List<View>
    /**
     * The scope of the selected chip; effectiveScope lets a scope parsed from the query override
     * it.
     */
    var currentScope: FilterMode = FilterMode.ALL
    /**
     * The raw input text, including any scope part that SearchMatcher.parseQuery splits off.
     */
    var query = ""

    /**
     * Record rows for lastQuery; render shows them only while the parsed query text still equals
     * lastQuery, so typing past "acme" to "acmex" hides them until a new result arrives.
     */
    var cachedRecords: List<ModelRecord> = emptyList<ModelRecord>()
    /**
     * The query behind cachedRecords; it is reset to "" whenever record search does not apply.
     */
    var lastQuery = ""
    var searchJob: Job? = null
    var remoteSearchJob: Job? = null
    /**
     * Reset to null at the start of every issued search.
     */
    var odooResults: List<ModelRecord>? = null
    var resultsLoaded = false
    // Bumped per issued search so a stale result can be told apart.
    var searchGeneration = 0
    /**
     * Text of the most recent issued search; startSearch pairs it with searchJob.isActive to skip
     * a duplicate that is still in flight.
     */
    var lastSearched = ""

    /**
     * Model name to the reason it cannot be created, filled by loadUnavailable and passed to the
     * palette as unavailable.
     */
    var labels = emptyMap<String, String>()
    var favourites = emptyList<AppEntry>()
    /**
     * When true, build skips the automatic search even with autoSearch set.
     */
    var prefilled = false

    /**
     * Read from "nav_favs" and passed to the palette as favourites.
     */
    var navFavorites = emptyList<CaptureSuggestion>()
    /**
     * Read from "nav_recents" and passed to the palette as recentRecords, despite the name.
     */
    var odooFavorites = emptyList<CaptureSuggestion>()

    // Runs the record search once typing pauses (scheduleSearch posts it 350 ms later).
    val debounceRunnable = Runnable { startSearch(false) }

    /**
     * setScope styles chips by position against its own list, so this order must stay ALL, CREATE,
     * APPS, RECORDS.
     */
    val scopeOptions: List<Pair<FilterMode, String>> = listOf(
        FilterMode.ALL to "All",
        FilterMode.CREATE to "Create & actions",
        FilterMode.APPS to "Apps",
        FilterMode.RECORDS to "Records",
    )

    /** The scope typed into the query wins over the selected chip. */
    fun effectiveScope(): FilterMode {
        // parseQuery returns the typed scope first and the remaining text second; a typed scope of
        // ALL means none was given.
        val typed = SearchMatcher.parseQuery(query).first
        if (typed != FilterMode.ALL) return typed
        return currentScope
    }

    /**
     * Resets the search state on every build, so a rebuilt page does not show rows from an earlier
     * query.
     */
    override fun build(host: Navigator): View {
        this.host = host
        kit = WidgetKit(host.context)
        act = AppNavigator(host)

        // Text left from an earlier build wins over initialQuery; query is cleared so the text is
        // applied afresh below.
        val pendingQuery = query.ifEmpty { initialQuery }
        query = ""
        cachedRecords = emptyList()
        lastQuery = ""
        lastSearched = ""
        // loadFavorites reads act.navRepository, so it has to run after act is set above.
        loadFavorites()

        val section = kit.createSection(title, { host.back() }, false)
        // The cast throws if the section's secondary view is not a LinearLayout.
        val body = section.secondary as LinearLayout

        facetBar = SearchFilterBar(host.context, ScopeChipListener(this, 0), MappingFunction(11), TaskRunner(19, this))
        input = facetBar.edit
        body.setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(0))
        body.addView(facetBar, kit.createLayoutParams(height = -2, bottom = 8))
        // One chip per scopeOptions entry, in order; the chip whose scope equals defaultScope
        // starts selected.
        scopeChips = scopeOptions.map { (scope, label) ->
            kit.createRadioButton(label, ActionTask2(this, 4, scope), scope == defaultScope)
        }
        // Kept in step with the preselected chip so render and effectiveScope agree with what is
        // shown.
        currentScope = defaultScope

        status = kit.createText("", 12.5f, kit.colors.muted, false).apply {
            setPadding(kit.dp(4), kit.dp(2), kit.dp(4), kit.dp(6))
            // Stays hidden until setStatus receives non-empty text.
            visibility = View.GONE
        }
        body.addView(status, kit.createLayoutParams())

        // Grouped list: sections with headers, scrollable, fills the screen.
        list = kit.createColumn()
        val scroll = ScrollView(kit.context).apply { addView(list, FrameLayout.LayoutParams(-1, -2)) }
        // Height 0 with weight 1 makes the scroll view take all the space left below the bar and
        // the status line.
        body.addView(scroll, kit.createLayoutParams(height = 0, weight = 1f))

        input.setOnEditorActionListener(EditorActionHandler(1, this))
        kit.bindTextChanges(input, ScopeChipListener(this, 1))

        val apps = AppSettings.settings.apps
        favourites = MenuBuilder.getVisibleMenuItems(act.navStore.getItems(), apps)

        // The unavailable-type catalog is fetched only with a connection target; loadUnavailable
        // checks the target again when it finishes.
        val target = ErrorMessages.currentTarget()
        if (target.isNotEmpty()) {
            this.host.scope.launch { loadUnavailable(target) }
        }

        // setText goes through the text-change handling bound above; with no starting text, render
        // runs directly instead.
        if (pendingQuery.isNotEmpty()) input.setText(pendingQuery) else render()

        // force skips the duplicate check, but startSearch still needs at least 2 characters and
        // the ALL or RECORDS scope.
        if (autoSearch && pendingQuery.isNotEmpty() && !prefilled) startSearch(true)

        // View.post queues the runnable to run after build has returned.
        input.post(TaskRunnable(this, pendingQuery, host, 11))
        return section.primary
    }

    fun render() {
        val settings = AppSettings.settings
        // No connection: no Odoo favourites; the palette still works.
        val hasTarget = ErrorMessages.currentTarget().isNotEmpty()

        // Everything the palette needs, gathered here.
        val builder = PaletteState(
            selectedText = accountLabel,
            availability = settings,
            unavailable = labels,
            apps = favourites,
            recentRecords = if (hasTarget) odooFavorites.take(settings.search.recentsMax) else emptyList(),
            favourites = if (hasTarget) navFavorites else emptyList(),
            searchRows = if (lastQuery.isNotEmpty() && SearchMatcher.parseQuery(query).second == lastQuery) cachedRecords else emptyList(),
            leadQueueEnabled = UrlHandler.dispatcher != null,
            selfCheckEnabled = UrlHandler.ambient != null,
            workspaceItems = runCatching {
                // Any exception while collecting workspace shortcuts yields an empty list. The two
                // filters together keep only NEW_RECORD shortcuts that have a typeId, and the last
                // ShortcutItem field is the typeId cut before '#', so "abc#2" gives "abc".
                ActivityHolder.instance
                    ?.takeIf { holder -> holder.getWorkspaceState().getActiveWorkspace() != null }
                    ?.getAllShortcuts(false)
                    ?.filter {
                        it.shortcut.kind == RecordType.NEW_RECORD ||
                            it.shortcut.kind == RecordType.OPEN_APP
                    }
                    ?.filter { it.shortcut.kind == RecordType.NEW_RECORD && it.typeId != null }
                    ?.map { r ->
                        ShortcutItem(
                            r.shortcut.id,
                            r.typeId!!,
                            r.label,
                            r.shortcut.icon,
                            r.typeId.substringBefore('#'),
                        )
                    }
            }.getOrNull() ?: emptyList(),
        )
        // Receives the raw query and the chip scope, not effectiveScope.
        val results = PaletteBuilder.search(builder, query, currentScope)

        // The list is rebuilt from nothing on each render; no rows are reused.
        list.removeAllViews()

        // Empty query outside Apps and Create: lead with the recent-people view.
        if (query.isBlank() && currentScope != FilterMode.APPS && currentScope != FilterMode.CREATE) {
            // The recent-people view appears only for a blank query in the ALL or RECORDS scope;
            // if building it throws, it is left out.
            runCatching { QuickFindViews.buildPeopleLatelyList(host) }.getOrNull()?.let {
                list.addView(it, kit.createLayoutParams())
            }
        }

        // A header is added whenever the kind differs from the previous item's, so results must
        // arrive grouped by kind or a kind would get a second header.
        var lastKind: PaletteKind? = null
        results.forEach { item ->
            if (item.kind != lastKind) {
                list.addView(
                    kit.createText(item.kind.label, 14f, kit.colors.text, true).apply {
                        setPadding(kit.dp(4), kit.dp(14), 0, kit.dp(6))
                    },
                    kit.createLayoutParams(),
                )
                lastKind = item.kind
            }
            // Row: leading mark, title and hint, then optional company chip, exact tag and star.
            val row = LinearLayout(host.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = 16 // CENTER_VERTICAL
                minimumHeight = kit.dp(56)
                setPadding(kit.dp(10), kit.dp(6), kit.dp(6), kit.dp(6))
                isClickable = true
                isFocusable = true
                // Ripple background built from the current theme's surface, overlay and outline
                // colours.
                background = ThemedViews.createRippleDrawable(
                    DesignSettings.getThemeColorsFor(host.context).surface,
                    ThemedViews.getOverlayColor(DesignSettings.getThemeColorsFor(host.context)),
                    DesignSettings.getThemeColorsFor(host.context).outline,
                    host.context,
                    radiusDp = 6,
                )
            }
            // Non-null only for record rows; it decides whether the star and the action strip are
            // added.
            val ref = item.target as? RecordRef
            // Records lead with an avatar; everything else with a glyph square.
            val leading = if (item.target is RecordRef) InitialsAvatar(36, host.context, item.title)
            else kit.createText(
                when (item.icon) {
                    "grid" -> "▦"; "star" -> "★"; "list" -> "☰"; "play" -> "▶"
                    "check" -> "✓"; "settings" -> "⚙"; "help" -> "?"; "search" -> "⌕"
                    "refresh" -> "↻"; "record" -> "•"; "contact" -> "C"
                    "lead" -> "L"; "task" -> "T"
                    "ticket" -> "H"
                    "meeting" -> "M"; "activity" -> "⏰"; "applicant" -> "A"
                    "todo" -> "✓"
                    else -> item.icon.take(1).uppercase()
                },
                15f, kit.colors.accent, true,
            ).apply {
                gravity = 17 // CENTER
                background = kit.makeBackground(kit.colors.accentSoft, 8)
            }
            // The leading avatar or glyph is fixed at 36 dp square with a 12 dp gap before the
            // text.
            row.addView(leading, kit.createLayoutParams(kit.dp(36), kit.dp(36), end = 12))
            val titleCol = kit.createColumn()
            titleCol.addView(
                kit.createText(item.title, 15.5f, kit.colors.text, true).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }
            )
            // An unavailable reason replaces the subtitle and details; otherwise the non-empty
            // ones are joined, so "A" and "B" give "A  ·  B", and "A" with "" gives "A".
            val hint = item.unavailableReason ?: listOf(item.subtitle, item.details)
                .filter { it.isNotEmpty() }.joinToString("  ·  ")
            // An empty hint adds no second line; a hint that is a reason is coloured as a warning.
            if (hint.isNotEmpty()) titleCol.addView(
                kit.createText(hint, 12.5f, if (item.unavailableReason != null) kit.colors.warning else kit.colors.muted, false).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                }
            )
            // Width 0 with weight 1 lets the title column take the leftover width, pushing the
            // chip, tag and star to the end.
            row.addView(titleCol, kit.createLayoutParams(width = 0, weight = 1f))
            // When no chip is returned, no chip is added.
            CompanyChips.createCompanyChip(item.companyId, host.context, item.companyName)
                ?.let { row.addView(it, kit.createLayoutParams(-2, -2, start = 6)) }
            // Tag rows that matched exactly.
            if (item.pinned) {
                row.addView(
                    kit.createText("exact", 11f, kit.colors.accent, true).apply {
                        setPadding(kit.dp(6), 0, kit.dp(6), 0)
                    }
                )
            }
            // Favourite star on record rows.
            if (ref != null) {
                row.addView(
                    kit.createText(
                        if (item.favourite) "★" else "☆", 20f,
                        if (item.favourite) DesignSettings.getThemeColorsFor(host.context).favourite else kit.colors.muted, false,
                    ).apply {
                        gravity = 17 // CENTER
                        minWidth = kit.dp(44)
                        minHeight = kit.dp(48)
                        isClickable = true
                        // The spoken label follows the current favourite state, so it names the
                        // action a tap will take.
                        contentDescription = if (item.favourite) "Remove from favourites" else "Add to favourites"
                    }.also { starView -> starView.setOnClickListener(ItemClickListener(this, item, 1)) }
                )
            }
            // Unavailable rows stay tappable but are dimmed.
            if (item.unavailableReason != null) row.alpha = 0.6f
            // For a screen reader: kind, title, hint.
            row.contentDescription =
                listOfNotNull(item.kind.label, item.title, hint.ifEmpty { null }).joinToString(", ")
            row.setOnClickListener(ItemClickListener(this, item, 0))
            row.setOnLongClickListener(LongClickHandler2(item, 0, this))
            // A strip of record actions is built only for record rows; if building it throws, the
            // row stands alone.
            val actions = ref?.let {
                runCatching {
                    QuickFindViews.buildRecordActions(host, it.model, it.id, it.title,
                        listOf(item.subtitle, item.details, it.subtitle)
                            .joinToString(" "))
                }.getOrNull()
            }
            list.addView(
                // A record row carries its action strip beneath it.
                if (actions != null) LinearLayout(host.context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(row)
                    addView(actions)
                } else row,
                kit.createLayoutParams(bottom = 6),
            )
        }

        // Shown when the palette returns no rows for this query and scope.
        if (results.isEmpty()) {
            list.addView(kit.createFootnote("Nothing here. Type to search, or tap a scope above.", kit.colors.muted).apply {
                setPadding(kit.dp(8), kit.dp(16), 0, 0)
            })
        }

        // Shown offline unless some record rows came back anyway.
        if (!hasTarget && results.none { it.kind == PaletteKind.RECORDS }) {
            list.addView(
                kit.createFootnote(
                    "Odoo is not connected. Create, apps and help work offline; connect Odoo in Settings to search records.",
                    kit.colors.muted
                ).apply { setPadding(kit.dp(8), kit.dp(12), kit.dp(8), 0) }
            )
        }
    }

    fun startSearch(force: Boolean) {
        // The query text with any typed scope removed.
        val q = SearchMatcher.parseQuery(query).second
        val scope = effectiveScope()
        if (scope != FilterMode.ALL && scope != FilterMode.RECORDS) return
        // One character, or none, never starts a search; "a" does nothing, "ab" does.
        if (q.length < 2) return
        // Skip a repeat of the query already shown or still in flight.
        if (!force && (q == lastQuery || (q == lastSearched && searchJob?.isActive == true))) return
        // Stop fetching for the old words.
        searchJob?.cancel()
        remoteSearchJob?.cancel()
        // Results held from the cancelled search are dropped before the new one starts.
        odooResults = null
        lastSearched = q
        resultsLoaded = false
        // The coroutine receives this number; after typing "ab" then "abc", only the second
        // search, generation 2, still matches searchGeneration.
        val generation = ++searchGeneration

        setStatus("Searching Odoo…", false)

        // Launched in the host's scope with the parsed text and this page.
        searchJob = host.scope.launch { SearchCoroutine(q, this@SearchPage, generation).runResults() }
    }

    fun scheduleSearch() {
        // Dropping any pending run means only the last change within 350 ms fires a search.
        kit.mainHandler.removeCallbacks(debounceRunnable)
        val scope = effectiveScope()
        // In a non-record scope the running job is cancelled and the generation bumped, so a late
        // result is treated as stale; the record rows are then cleared.
        if (scope != FilterMode.ALL && scope != FilterMode.RECORDS) {
            searchJob?.cancel()
            searchGeneration++
            cachedRecords = emptyList()
            lastQuery = ""
            setStatus("", false)
            render()
            return
        }

        val q = SearchMatcher.parseQuery(query).second
        // A query that is too short clears the record rows the same way, instead of waiting for
        // the debounce.
        if (q.length < 2) {
            searchJob?.cancel()
            searchGeneration++
            cachedRecords = emptyList()
            lastQuery = ""
            setStatus("", false)
            render()
            return
        }

        kit.mainHandler.postDelayed(debounceRunnable, 350L)
    }

    fun setScope(scope: FilterMode) {
        currentScope = scope
        // Chips are matched by index to this list, which mirrors the order of scopeOptions.
        val candidates = listOf(FilterMode.ALL, FilterMode.CREATE, FilterMode.APPS, FilterMode.RECORDS)
        scopeChips.forEachIndexed { index, chip ->
            kit.styleSelected(chip as TextView, candidates[index] == scope)
        }
        // Facets and rows are refreshed first, so the new scope shows at once, before any search
        // result arrives.
        updateFacets()
        render()
        if (scope == FilterMode.RECORDS || scope == FilterMode.ALL) scheduleSearch()
    }

    fun setStatus(text: String, isAction: Boolean) {
        status.text = text
        // isAction selects the warning colour; otherwise the text is muted.
        status.setTextColor(if (isAction) kit.colors.warning else kit.colors.muted)
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun loadFavorites() {
        // With no connection target, both lists are emptied rather than kept from an earlier
        // connection.
        if (ErrorMessages.currentTarget().isEmpty()) {
            navFavorites = emptyList()
            odooFavorites = emptyList()
            return
        }

        // A failed read leaves an empty list, not an error.
        navFavorites = runCatching { act.navRepository.readNavList("nav_favs") }.getOrDefault(emptyList())

        odooFavorites = runCatching {
            // Recents are capped at recentsMax here, and render caps them again.
            act.navRepository.readNavList("nav_recents").take(AppSettings.settings.search.recentsMax)
        }.getOrDefault(emptyList())
    }

    /** Record types the catalog says this user cannot create, with the reason, for the palette. */
    suspend fun loadUnavailable(target: String) {
        // Runs on the IO dispatcher. A null catalog gives an empty map, and a repeated model keeps
        // its last reason.
        val found = withContext(Dispatchers.IO) {
            CaptureHub.version()?.entries.orEmpty().filter { !it.canCreate }
                .associate { it.model to (it.blockedReason ?: "Cannot be created") }
        }
        // A result for another connection is dropped.
        if (target != ErrorMessages.currentTarget()) return
        labels = found
        render()
    }

    fun toggleFavourite(item: PaletteItem) {
        // Only record rows can be favourites; other rows return without any change.
        val ref = item.target as? RecordRef ?: return
        val entry = ErrorMessages.favouriteFor(ref.model, ref.id, ref.title, ref.subtitle, ref.modelLabel)
        // Without an entry, nothing is toggled and nowOn is false.
        val nowOn = if (entry == null) false else act.navRepository.toggleFavorite(entry)
        // The confirmation is shown through host.setTitle.
        host.setTitle(if (nowOn) "Added to favourites" else "Removed from favourites")
        // Favourites are reloaded before render so the star reflects the stored state.
        loadFavorites()
        render()
    }

    /** Shows the effective scope as a facet on the search bar. */
    fun updateFacets() {
        // Guards calls that come before build has created the bar.
        if (!::facetBar.isInitialized) return
        val mode = effectiveScope()
        facetBar.setFacets(
            if (mode == FilterMode.ALL) emptyList()
            else listOf(scopeOptions.first { pair -> pair.first == mode }.second)
        )
    }

    override fun onHide() {
        // Stops a pending debounced search and the running search job while the page is hidden.
        kit.mainHandler.removeCallbacks(debounceRunnable)
        searchJob?.cancel()
    }
}
