/*
 * Builds the ordered list of command-palette entries for one search: create commands, the lead
 * queue, Odoo apps, recent and favourite records, a "Find in Odoo" row, workspace search rows and
 * the extension's own commands. search reads all its inputs from a single PaletteState and the raw
 * query, and a filter parsed from the query decides which sections are built. Create, app and
 * record candidates are wrapped as SearchItem by addEntry and ranked together by
 * SearchMatcher.rankItems. Workspace search rows are merged with ranked record entries by id, so a
 * record appears once. The combined list is finally sorted by two keys over the indexed entries.
 */
package app.menu

import app.util.ComparableUtils
import app.util.ListUtils
import app.ui3.ValueMapper
import java.util.Locale

/**
 * Holds no instance state; its whole body is the companion object, so every function here is
 * called on the class.
 */
abstract class PaletteBuilder {
    internal companion object {
        // The built-in create commands.
        val createCommands: List<CommandDef> = listOf(
            CommandDef("create:lead", "lead", "New lead", "lead",
                listOf("lead", "opportunity", "crm", "enquiry", "inquiry", "deal",
                    "लीड", "पूछताछ", "લીડ", "પૂછપરછ")),
            CommandDef("create:contact", "contact", "New contact", "contact",
                listOf("contact", "customer", "partner", "company", "vendor",
                    "संपर्क", "ग्राहक", "સંપર્ક", "ગ્રાહક")),
            CommandDef("create:task", "task", "New task", "task",
                listOf("task", "project", "work", "काम", "कार्य", "કામ", "કાર્ય")),
            CommandDef("create:ticket", "ticket", "New ticket", "ticket",
                listOf("ticket", "helpdesk", "support", "issue", "complaint",
                    "शिकायत", "ફરિયાદ")),
            CommandDef("create:applicant", "applicant", "New applicant", "applicant",
                listOf("applicant", "candidate", "job", "recruitment", "cv", "resume",
                    "उम्मीदवार", "ઉમેદવાર")),
            CommandDef("create:todo", "todo", "New to-do", "todo",
                listOf("to-do", "todo", "reminder", "याद", "યાદ")),
            CommandDef("create:meeting", "meeting", "New meeting", "meeting",
                listOf("meeting", "calendar", "event", "appointment", "बैठक", "मीटिंग",
                    "મીટિંગ", "બેઠક")),
            CommandDef("create:activity", "activity", "New follow-up", "activity",
                listOf("activity", "call", "follow-up", "followup", "schedule",
                    "फॉलो", "ફોલો")),
            CommandDef("create:blank", null, "Blank form", "grid",
                listOf("blank", "form", "manual", "more record types", "new"))
        )

        // The extension's own commands. Each carries its marker, which
        // becomes the target of the entry built for it.
        val extensionCommands: List<CommandDef> = listOf(
            CommandDef("ext:settings", null, "Settings", "settings",
                listOf("settings", "options", "preferences", "configure", "connect",
                    "सेटिंग", "સેટિંગ"), Marker.SETTINGS),
            CommandDef("ext:guide", null, "Help & guide", "help",
                listOf("help", "guide", "manual", "how to", "docs", "मदद", "સહાય"),
                Marker.GUIDE),
            CommandDef("ext:apps", null, "All Odoo apps", "grid",
                listOf("apps", "launcher", "menu", "modules"), Marker.APPS),
            CommandDef("ext:recents", null, "Recent & favourite records", "star",
                listOf("recent", "favourite", "favorite", "starred", "history"),
                Marker.RECENTS),
            CommandDef("ext:refresh", null, "Refresh apps from Odoo", "refresh",
                listOf("refresh", "apps", "reload", "menus"), Marker.REFRESH),
            CommandDef("ext:practice", null, "Practice mode (nothing is sent)", "play",
                listOf("practice", "demo", "try", "training", "learn", "abhyas"),
                Marker.PRACTICE)
        )

        // With no search text, only a few entries per section are shown.
        const val emptyQueryRecordLimit = 8
        /**
         * Caps the pinned apps shown in the all view with an empty query; the cap is applied after
         * filtering to pinned apps, so unpinned apps never count toward it.
         */
        const val emptyQueryAppLimit = 8

        /**
         * Returns a new list on each call. Each section is built only when mode is ALL or its own
         * mode, so for example RECORDS skips creates, apps and extension commands, while CREATE
         * also carries the extension commands.
         */
        fun search(
            state: PaletteState,
            rawQuery: String,
            filterOverride: FilterMode?
        ): ArrayList<PaletteEntry> {
            val availability = state.availability
            val unavailable = state.unavailable
            val favourites = state.favourites
            val workspaceItems = state.workspaceItems
            val parsed = SearchMatcher.parseQuery(rawQuery)
            // A filter parsed from the query wins over filterOverride, which only applies when the
            // query itself yields ALL; a null override falls back to ALL. For example, parsed ALL
            // with override APPS gives APPS.
            val mode = if (parsed.first != FilterMode.ALL) {
                parsed.first
            } else {
                filterOverride ?: FilterMode.ALL
            }
            // The query text with the filter part split off by parseQuery; every later emptiness
            // and length check uses this, not rawQuery.
            val query = parsed.second
            val queryEmpty = query.isEmpty()

            // Collects the create, queue, app and record candidates for rankItems; the find row,
            // search rows and extension items reach results by other paths.
            val out = ArrayList<SearchItem>()
            val byId = HashMap<String, PaletteEntry>()
            // A selection of only whitespace counts as blank, which turns off both the lead boost
            // and the "uses the text you selected" subtitle.
            val selectionBlank = state.selectedText.isBlank()

            // Workspace-supplied creates take the place of the built-in
            // creates that have a model.
            if (mode == FilterMode.ALL || mode == FilterMode.CREATE) {
                if (workspaceItems.isNotEmpty()) {
                    for (shortcut in workspaceItems) {
                        // extra is used as the model key for the allow-list check, the unavailable
                        // lookup and the lead check below.
                        if (!availability.allows(shortcut.extra ?: "")) continue
                        // The create:ws: prefix keeps these ids apart from built-in ids such as
                        // create:lead.
                        val itemId = "create:ws:" + shortcut.id
                        val item = PaletteEntry(
                            id = itemId,
                            kind = PaletteKind.CREATE,
                            title = shortcut.label,
                            subtitle = if (selectionBlank) "" else "uses the text you selected",
                            icon = shortcut.icon,
                            target = NamedException(shortcut.typeId),
                            unavailableReason = unavailable[shortcut.extra]
                        )
                        // Only the lowercased label is given as a keyword, unlike the built-ins,
                        // which carry several keywords, some in Hindi or Gujarati script.
                        val keywords = ListUtils.singletonListOf(shortcut.label.lowercase())
                        // With a non-blank selection, an available lead shortcut gets weight 400
                        // and every other shortcut 0; any unavailable reason also gives 0.
                        val weight = if (selectionBlank || shortcut.extra != "lead"
                            || item.unavailableReason != null
                        ) 0 else 400
                        addEntry(byId, out, item, keywords, weight = weight)
                    }
                }
                // Built-in creates are gated by the model allow-list; while
                // workspace creates exist, only the model-less ones are kept.
                for (command in createCommands) {
                    // With any workspace items present, only create:blank survives this check,
                    // since it is the one built-in create with a null model.
                    if (workspaceItems.isNotEmpty() && command.model != null) continue
                    // Model-less commands skip the allow-list check.
                    if (command.model != null && !availability.allows(command.model)) continue

                    val reason = if (command.model != null) unavailable[command.model] else null
                    // The same condition also renames the entry to "New lead from selection".
                    val leadBoost =
                        if (!selectionBlank && command.model == "lead") 400 else 0
                    val item = PaletteEntry(
                        id = command.id,
                        kind = PaletteKind.CREATE,
                        title = if (leadBoost > 0) "New lead from selection" else command.title,
                        subtitle = if (selectionBlank || command.model == null) ""
                        else
                            "uses the text you selected",
                        icon = command.icon,
                        target = NamedException(command.model),
                        unavailableReason = reason
                    )
                    // An unavailable model gets weight 0 even with a selection, though its title
                    // still reads "New lead from selection", because leadBoost is computed without
                    // looking at reason.
                    addEntry(byId, out, item, command.keywords, weight = if (reason == null) leadBoost else 0)
                }
            }

            // "Lead queue" collects several leads at once. Offered
            // alongside the single-lead creator when it is enabled.
            if (mode == FilterMode.ALL || mode == FilterMode.CREATE) {
                if (((mode == FilterMode.ALL || mode == FilterMode.CREATE))) {
                    // The queue entry has no unavailable reason or weight and is not checked
                    // against the availability settings.
                    if (state.leadQueueEnabled) {
                        addEntry(
                            byId, out, PaletteEntry(
                                id = "create:queue",
                                kind = PaletteKind.CREATE,
                                title = "Lead queue",
                                subtitle = "collect many chats, create all leads at once",
                                icon = "list",
                                target = Marker.QUEUE
                            ),
                            listOf("queue", "whatsapp", "bulk", "many leads")
                        )
                    }
                }
            }

            // Odoo apps - with no search text in the "all" view, only the
            // pinned ones.
            if (mode == FilterMode.ALL || mode == FilterMode.APPS) {
                // An empty query in the all view shows only pinned apps, at most 8 of them; in
                // APPS mode, or with search text, every app is a candidate and ranking orders
                // them.
                val apps =
                    if (queryEmpty && mode == FilterMode.ALL)
                        state.apps.filter { it.pinned }.take(emptyQueryAppLimit)
                    else
                        state.apps
                for (app in apps) {
                    val id = "app:" + app.id
                    // Only apps of kind "dest" show their subtitle; all others get an empty one.
                    val item = PaletteEntry(
                        id = id,
                        kind = PaletteKind.APPS,
                        title = app.label,
                        subtitle = if (app.kind == "dest") app.subtitle else "",
                        icon = app.icon,
                        target = AppAction(app.id)
                    )
                    addEntry(byId, out, item, app.keywords, pinned = app.pinned)
                }
            }

            // Recent and favourite records - favourites always shown,
            // recents kept short when there is no search text.
            if (mode == FilterMode.ALL || mode == FilterMode.RECORDS) {
                // Favourite keys as (model, id) pairs, so a recent record that is also a favourite
                // is listed once, as the favourite.
                val pairs = ArrayList<Pair<String, Int>>()
                for (favourite in favourites) pairs.add(Pair(favourite.model, favourite.id))
                val favouriteKeys = pairs.toSet()
                // Every favourite is added pinned and without a cap, even when the query is empty.
                for (favourite in favourites) addEntry(
                    byId, out, recordItem(
                        favourite,
                        true
                    ), pinned = true
                )
                val others = ArrayList<CaptureSuggestion>()
                for (suggestion in state.recentRecords) {
                    if (!favouriteKeys.contains(
                            Pair(
                                suggestion.model,
                                suggestion.id
                            )
                        )
                    ) others.add(suggestion)
                }
                // Recents are capped at 8 with no search text and 30 otherwise, counted after
                // favourites are removed.
                val recents =
                    others.take(if (queryEmpty) emptyQueryRecordLimit else 30)
                // Each recent's position in the filtered list is passed as rank, so the first one
                // gets rank 0.
                for ((index, suggestion) in recents.withIndex()) {
                    addEntry(byId, out, recordItem(suggestion, false), rank = index)
                }
            }

            // Rank the searchable categories first.
            val wordSplitter = SearchMatcher.wordSplitter
            // Each result's payload is the PaletteEntry that addEntry stored, which is why the
            // cast below holds.
            val rankedCounted = SearchMatcher.rankItems(query, out, PaletteKind.rankable)
            val ranked = ArrayList<PaletteEntry>()
            for (counted in rankedCounted) {
                ranked.add(counted.item.payload as PaletteEntry)
            }

            // Filled in this order: find row, search rows, ranked candidates, extension items; the
            // final sort then reorders them.
            val results = ArrayList<PaletteEntry>()

            // "Find in Odoo" leads the record section; its subtitle says
            // what kind of value the query was recognised as.
            val lookup = LookupParser.parse(query)
            // Needs at least 2 characters of query text after the filter part is removed, and ALL
            // or RECORDS mode.
            if (!queryEmpty && query.length >= 2 && ((mode == FilterMode.ALL || mode == FilterMode.RECORDS))) {
                // The query is shortened by SearchMatcher.truncate with 60 before being quoted.
                val findTitle = "Find \"" + SearchMatcher.truncate(60, query) + "\" in Odoo"
                // Each branch reads the lookup field that matches its kind with !!, so it needs
                // LookupParser to fill that field whenever it reports that kind.
                val findSubtitle: String = when (lookup.kind) {
                    "pan" -> "PAN number"
                    "ref" -> when (lookup.modelInfo!!.kind) {
                        "id" -> "Record number"
                        "invoice" -> "Invoice number"
                        "purchase" -> "Purchase order number"
                        "sale" -> "Sales order number"
                        "picking" -> "Transfer number"
                        "mo" -> "Manufacturing order number"
                        "rma" -> "Return number"
                        else -> "Document number"
                    }

                    "gstin" -> {
                        // Reports the parser's checksumOk flag for the recognised GST number.
                        val checksum =
                            if (lookup.code!!.checksumOk) "checksum OK" else "checksum does not match"
                        "GST number ($checksum)"
                    }

                    "email" -> if (lookup.email!!.isPublicDomain) "E-mail address" else "E-mail address (company domain " + lookup.email.domain + " also searched)"
                    "url" -> "Website " + lookup.website!!.host
                    "phone" -> "Phone number (last " + lookup.phone!!.digits.length +
                        " digits matched, any spacing)"

                    "name" -> "Name or text"
                    else -> "Text"
                }
                // The fixed id find:q means there is at most one find row per search.
                results.add(
                    PaletteEntry(
                        id = "find:q",
                        kind = PaletteKind.FIND,
                        title = findTitle,
                        subtitle = findSubtitle,
                        icon = "search",
                        target = FindAction()
                    )
                )
            }

            // Workspace search rows come first; ranked record entries
            // with an id already listed are skipped.
            if (((mode == FilterMode.ALL || mode == FilterMode.RECORDS))) {
                // recordIds is seeded with every search-row id, so a ranked recent or favourite
                // with the same model and id is dropped; the ids match because recordItem builds
                // the same rec:model:id format.
                val recordIds = HashSet<String>()
                val recordItems = ArrayList<PaletteEntry>()
                for (row in state.searchRows) {
                    val id = "rec:" + row.model + ":" + row.id
                    val parts = ArrayList<String>()
                    // Blank parts are skipped so no stray separator appears; with a null
                    // modelLabel and subtitle "S", the subtitle is just "S".
                    for (part in listOf(row.modelLabel ?: "", row.subtitle)) {
                        if (!part.isBlank()) parts.add(part)
                    }
                    val subtitle = parts.joinToString(" \u00B7 ")
                    val target = RecordRef(
                        model = row.model,
                        id = row.id,
                        title = row.title,
                        subtitle = row.subtitle,
                        modelLabel = row.modelLabel ?: "",
                        companyId = row.companyId
                    )
                    // Marks the row as a favourite when any favourite has the same model and id.
                    var fav = false
                    for (suggestion in favourites) {
                        if (suggestion.model == row.model && suggestion.id == row.id) {
                            fav = true
                            break
                        }
                    }
                    val state: String? = if (row.state.isEmpty()) null else row.state
                    // Whole scores print without decimals and others with two, using Locale.US so
                    // the decimal mark is a dot: 5.0 gives "5", 4.256 gives "4.26".
                    val score: String? = row.score?.let { v ->
                        val dv = v.toDouble()
                        if (dv == Math.floor(dv)) dv.toLong()
                            .toString() else "%.2f".format(Locale.US, dv)
                    }
                    val partner: String? = if (row.partner.isEmpty()) null else row.partner
                    val detailParts = ArrayList<String>()
                    // An empty state or partner and a null score are left out of details, so
                    // details may be empty.
                    for (piece in listOfNotNull(state, score, partner)) {
                        detailParts.add(piece)
                    }
                    val details = detailParts.joinToString(" \u00B7 ")
                    recordItems.add(
                        PaletteEntry(
                            id = id, kind = PaletteKind.RECORDS,
                            title = row.title, subtitle = subtitle,
                            icon = "record", target = target,
                            favourite = fav, pinned = row.pinned,
                            details = details, companyId = row.companyId,
                            companyName = row.companyName
                        )
                    )
                }
                for (item in recordItems) recordIds.add(item.id)
                results.addAll(recordItems)
                val extras = ArrayList<PaletteEntry>()
                // Non-record ranked entries always pass; a record entry passes only when
                // recordIds.add reports its id as new, which also drops a repeat among the ranked
                // entries.
                for (item in ranked) {
                    if (item.kind == PaletteKind.RECORDS) {
                        if (!recordIds.add(item.id)) continue
                    }
                    extras.add(item)
                }
                results.addAll(extras)
            } else {
                // Outside ALL and RECORDS the ranked list is added unchanged.
                results.addAll(ranked)
            }

            // The extension's own controls, added after the other entries;
            // with no search text in the "all" view only settings and
            // guide are offered.
            if (mode == FilterMode.ALL || mode == FilterMode.CREATE) {
                // Extension items are ranked on their own, apart from out, and added after
                // everything else.
                val extItems = ArrayList<SearchItem>()
                for (command in extensionCommands) {
                    // Every entry in extensionCommands sets a marker, so this assertion holds for
                    // the built-in list.
                    val marker = command.marker!!
                    val item = PaletteEntry(
                        id = command.id,
                        kind = PaletteKind.EXT,
                        title = command.title,
                        subtitle = "",
                        icon = command.icon,
                        target = marker
                    )
                    extItems.add(
                        SearchItem(
                            id = command.id,
                            label = command.title,
                            keywords = command.keywords,
                            subtitle = "",
                            payload = item
                        )
                    )
                }
                // The self-check entry joins only when the state enables it.
                if (state.selfCheckEnabled) {
                    extItems.add(
                        SearchItem(
                            id = "ext:selfcheck",
                            label = "Capture self-check",
                            keywords = listOf("check", "diagnostics", "capture", "permission"),
                            subtitle = "permission, screen capture and OCR status",
                            payload = PaletteEntry(
                                id = "ext:selfcheck",
                                kind = PaletteKind.EXT,
                                title = "Capture self-check",
                                subtitle = "permission, screen capture and OCR status",
                                icon = "check",
                                target = Marker.SELFCHECK
                            )
                        )
                    )
                }
                // An empty query in the all view offers only settings and guide, whatever
                // selfCheckEnabled is; otherwise every extension item goes through rankItems with
                // the query.
                val visible: List<SearchItem> = if (queryEmpty && mode == FilterMode.ALL)
                    extItems.filter {
                        setOf(
                            "ext:settings",
                            "ext:guide"
                        ).contains(it.id)
                    }
                else
                    SearchMatcher.rankItems(
                        query,
                        extItems,
                        PaletteKind.rankable
                    ).map { it.item }
                for (item in visible) results.add(item.payload as PaletteEntry)
            }

            // Entries are paired with their index and sorted by two keys from ValueMapper(8) and
            // ValueMapper(9), combined by ComparableUtils.requireAll; sortedWith is stable, so
            // entries with equal keys keep the order built above.
            val sorted = results.withIndex()
                .sortedWith(ComparableUtils.requireAll(ValueMapper(8) as (IndexedValue<PaletteEntry>) -> Comparable<*>?, ValueMapper(9) as (IndexedValue<PaletteEntry>) -> Comparable<*>?))
            val ordered = ArrayList<PaletteEntry>()
            for (indexedValue in sorted) {
                ordered.add(indexedValue.value)
            }
            return ordered
        }

        /**
         * Wraps an entry as a SearchItem for ranking, copying its id, title and subtitle and using
         * the kind name as categoryOrder. byId keeps only the last entry per id, but out gets
         * every call. rank defaults to -1 for entries without a position in the recents list.
         */
        fun addEntry(
            byId: HashMap<String, PaletteEntry>, out: ArrayList<SearchItem>, item: PaletteEntry,
            keywords: List<String> = emptyList(), pinned: Boolean = false, rank: Int = -1,
            weight: Int = 0
        ) {
            byId[item.id] = item
            out.add(
                SearchItem(
                    id = item.id,
                    label = item.title,
                    keywords = keywords,
                    subtitle = item.subtitle,
                    pinned = pinned,
                    rank = rank,
                    weight = weight,
                    categoryOrder = item.kind.name,
                    payload = item
                )
            )
        }

        /**
         * Builds a record entry from a recent or favourite suggestion. Its id matches the
         * search-row format, and its company id is always 0.
         */
        fun recordItem(suggestion: CaptureSuggestion, favourite: Boolean): PaletteEntry {
            // Same rec:model:id format as the search rows, which lets the merge in search drop
            // duplicates.
            val id = "rec:" + suggestion.model + ":" + suggestion.id
            val parts = ArrayList<String>()
            for (part in listOf(
                suggestion.modelLabel,
                suggestion.subtitle
            )) {
                // Blank model labels or subtitles are skipped, as in the search-row subtitle.
                if (!part.isBlank()) parts.add(part)
            }
            val subtitle = parts.joinToString(" \u00B7 ")
            val target = RecordRef(
                model = suggestion.model,
                id = suggestion.id,
                title = suggestion.title,
                subtitle = suggestion.subtitle,
                modelLabel = suggestion.modelLabel,
                companyId = 0
            )
            // pinned is not set here; search passes pinned to addEntry for favourites.
            return PaletteEntry(
                id = id,
                kind = PaletteKind.RECORDS,
                title = suggestion.title,
                subtitle = subtitle,
                icon = "record",
                target = target,
                favourite = favourite
            )
        }
    }
}
