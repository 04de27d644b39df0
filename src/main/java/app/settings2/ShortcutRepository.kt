/*
 * Keeps the user's shortcut workspaces in memory and persists them through AppServices, and turns
 * each stored shortcut into a ResolvedShortcut by checking it against the menu snapshot loaded
 * from the dispatcher's payload. Reads go through getWorkspaceState, which caches the loaded state
 * until the value from versionProvider changes. Every write goes through updateState, which
 * replaces the cached state, clears the shortcut lookup cache, saves, and then calls the
 * listeners. Role setup (buildShortcuts, selectDefaultPreset, resetToDefault) and record-type
 * lookup (getRecordTypes, resolveAction, findAction) both rely on the same snapshot and on the
 * "model#shortcutId" type ids produced by getAllShortcuts.
 */
package app.settings2

import android.content.Context
import app.activity.parseProfile
import app.activity.MathUtils
import app.capture.model.ModelInfo
import app.capture.model.OdooModels
import app.dispatch.AppServices
import app.home.ScreenCallbacks
import app.menu2.CatalogEntry
import app.menu2.MenuSnapshot
import app.menu2.ModelRegistry
import app.menu2.SnapshotCache
import app.shortcut2.DynamicShortcutData
import app.shortcut2.HomeSection
import app.shortcut2.RecordType
import app.shortcut2.ResolvedShortcut
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutFactory
import app.shortcut2.ShortcutIds
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState
import app.sorting.RoleCatalog
import app.sorting.Suggestion
import app.sorting.SuggestionEngine
import app.sorting.buildWorkspace
import app.sorting.roleLabel
import app.subject.SubjectResolver
import app.subject.quickCreate
import app.ui.ActionDispatcher5
import app.widget.ShortcutSpec
import com.synoria.capture.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the shortcut workspaces and resolves their shortcuts against the model catalog.
 */
class ShortcutRepository(
    val store: AppServices,
    val dataSource: ActionDispatcher5,
    extraFactory: ServiceFactory,
    val accountKeyProvider: ServiceFactory,
    val versionProvider: ServiceFactory
) {
    /**
     * Cached state, valid only while cachedVersion matches the version provider; replaced by
     * getWorkspaceState and by every state write.
     */
    @Volatile @JvmField var workspaceState: WorkspaceState? = null
    /**
     * Shortcut id to shortcut across every stored state, built lazily by findField and set back to
     * null whenever workspaceState is replaced, so it never outlives the state it was built from.
     */
    @Volatile var fieldCache: Map<String, Shortcut>? = null

    /**
     * Set to the active workspace before buildShortcuts replaces it, and by resetToDefault for
     * role-less workspaces.
     */
    @Volatile var selectedPreset: Workspace? = null
    /**
     * Read through the revision property.
     */
    @Volatile var stateRevision: Int = 0
    @Volatile var pendingState: WorkspaceState? = null

    /**
     * A copy-on-write list, so listeners may be added or removed while notifyListeners is
     * iterating without a ConcurrentModificationException.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * Version at which workspaceState was loaded; a different value from versionProvider makes the
     * next read reload from the store.
     */
    @Volatile var cachedVersion: Int = Int.MIN_VALUE

    /**
     * Tie-break order for selectDefaultPreset: a lower index wins, and a role not listed ranks 5,
     * after all of these.
     */
    val presetOrder: List<String> = listOf(
        "sales_manager", "sales_rep", "support", "recruiter", "project")

    @Volatile var modelCatalog: MenuSnapshot? = null
    /**
     * Add-on entries keyed by catalog id without the "g:" prefix; findModel and resolveAction
     * consult it before the live snapshot.
     */
    val pinnedModels: MutableMap<String, CatalogEntry> = mutableMapOf()

    val modelCache = ConcurrentHashMap<Any, Any>()
    @Volatile var lastIndex = -1
    @Volatile var fallbackIds: List<String> = emptyList()

    /**
     * Build personalized shortcuts for selected roles.
     */
    @Synchronized fun buildShortcuts(
        name: String?, presetIds: List<String>, asNewWorkspace: Boolean): Pair<Workspace, List<String>> {
        // An empty snapshot stands in when none is cached, so buildWorkspace always receives a
        // catalog even offline.
        val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
            ?: MenuSnapshot("", 0, 0L, emptyList(), emptyList(), emptyList(), emptyMap())
        // Unknown preset ids are dropped silently; if none survive, the custom profile is used
        // instead.
        val roles = presetIds.mapNotNull { RoleCatalog.findRole(it) }
        val effectiveRoles = roles.ifEmpty { listOf(RoleCatalog.customProfile) }
        // Reusing the active workspace's id makes the rebuilt workspace replace it; "ws-default"
        // is used when nothing is active yet.
        val baseId = getWorkspaceState().getActiveWorkspace()?.id ?: "ws-default"
        // A shortcut id such as "sc-abc" becomes the workspace id "ws-abc".
        val workspaceId = if (asNewWorkspace) "ws-" + ShortcutIds.newId().removePrefix("sc-") else baseId
        val workspace = buildWorkspace(effectiveRoles, cat, workspaceId, name)
        // Captured before updateState so the previous active workspace is still reachable after
        // the replacement.
        selectedPreset = getWorkspaceState().getActiveWorkspace()
        // The activeId copy makes the new workspace active even when withActive added it under a
        // new id.
        updateState { it.withActive(workspace.first).copy(activeId = workspace.first.id) }
        return workspace
    }

    /**
     * Select the best suggested role preset when none is set up yet.
     */
    fun selectDefaultPreset() {
        // The monitor is reentrant, so the nested createSetup call into the synchronized
        // buildShortcuts does not deadlock on the same thread.
        synchronized(this) {
            val state = getWorkspaceState()
            // Once the user has been asked about a role or has dismissed the suggestion, no
            // default is applied.
            if (state.roleAsked || state.suggestionDismissed) return
            val workspace = state.getActiveWorkspace()
            if (workspace?.roles?.isNotEmpty() == true) return // already set up

            // pick most relevant suggestion deterministically
            val cat = (dataSource.payload as SnapshotCache).loadSnapshot() ?: return
            // Only suggestions with priority 10 or more are considered below.
            val suggestions = SuggestionEngine.buildSuggestions(cat, 12)
            val top = suggestions.filter { it.priority >= 10 }
            // Picks the suggestion whose role appears earliest in presetOrder; ties keep the
            // earlier suggestion because the comparison is strict. Example: support (rank 2) then
            // sales_rep (rank 1) selects sales_rep.
            var best: Suggestion? = null
            for (s in top) {
                if (best == null) { best = s; continue }
                fun rank(r: Suggestion): Int {
                    val i = presetOrder.indexOf(r.role.role); return if (i >= 0) i else presetOrder.size
                }
                if (rank(s) < rank(best)) best = s
            }
            // Leaves the state unchanged when no suggestion reaches the priority threshold.
            if (best == null) return

            // create default shortcuts silently
            createSetup(listOf(best.role.role), asNewWorkspace = false)

            // persist label
            val label = roleLabel(best.role)
            // Re-reads the state because createSetup has just replaced it; copying the older state
            // here would drop the new workspace.
            synchronized(this) {
                val refreshed = getWorkspaceState()
                val updated = refreshed.copy(labelLang = label)
                workspaceState = updated; fieldCache = null
                store.saveState(updated); notifyListeners()
            }
        }
    }

    /** Find a widget by id. */
    fun findShortcut(id: String): ResolvedShortcut? {
        // Includes unavailable shortcuts, so a disabled shortcut can still be found by id.
        return getAllShortcuts(true).find { it.shortcut.id == id }
    }

    /** [findShortcut] under the bubble shortcut's name. */
    fun resolve(id: String?): ResolvedShortcut? = id?.let { findShortcut(it) }

    /**
     * Return [typeId] default field values.
     */
    fun getFieldMap(typeId: String): Map<String, Any?> {
        // The snapshot is only needed in the branch without a shortcut id.
        val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
        // Takes the text after the last '#': "g:42#sc-x" gives "sc-x"; with no '#' or nothing
        // after it, gid is null.
        val gid = typeId.substringAfterLast('#', "").ifEmpty { null }
        if (gid != null) {
            // When the shortcut is found but has no defaults, the result is the empty map; the
            // catalog is not consulted in this branch.
            findField(gid)?.defaults?.let { return it }
        } else {
            // With no '#', modelRaw is the whole id, so "g:crm.lead" gives catId "crm.lead"; ids
            // without the "g:" prefix yield no defaults.
            val modelRaw = typeId.substringBeforeLast('#', typeId)
            val catId = modelRaw.takeIf { it.startsWith("g:") }?.removePrefix("g:")
                ?.takeIf { it.isNotEmpty() }
            if (catId != null) {
                // Defaults come from a shortcut built fresh from the catalog entry, not from any
                // stored shortcut.
                cat?.findById(catId)?.let { ShortcutFactory.createFromModel(it).defaults?.let { d -> return d } }
            }
        }
        return emptyMap()
    }

    /** Find the catalog entry for [typeId], pinned entries first. */
    fun findModel(typeId: String): CatalogEntry? {
        // "g:7#sc-1" gives catId "7"; ids without the "g:" prefix, or with nothing after it,
        // return null.
        val modelRaw = typeId.substringBeforeLast('#', typeId)
        val catId = modelRaw.takeIf { it.startsWith("g:") }?.removePrefix("g:")
            ?.takeIf { it.isNotEmpty() } ?: return null
        // Pinned entries win over the snapshot for the same id.
        pinnedModels[catId]?.let { return it }
        return (dataSource.payload as SnapshotCache).loadSnapshot()?.findById(catId)
    }

    /** Find [gid] across all states. Returns null if missing. */
    fun findField(gid: String): Shortcut? {
        // Search order: the active workspace, then every workspace of the current state, then the
        // cross-state cache.
        val state = getWorkspaceState()
        state.getActiveWorkspace()?.let { ws -> ws.findShortcut(gid)?.let { return it } }
        for (w in state.workspaces) {
            w.findShortcut(gid)?.let { return it }
        }
        val cache = fieldCache ?: run {
            // A failure while reading all states yields an empty map, which stays cached until the
            // next state change, so lookups outside the current state return null until then.
            val built = try {
                store.allStates().filterNotNull()
                    .flatMap { s -> s.workspaces.flatMap { it.shortcuts } }
                    .associateBy { it.id }
            } catch (t: Throwable) { emptyMap() }
            fieldCache = built
            built
        }
        return cache[gid]
    }

    /**
     * Listeners run on the caller's thread; when called from updateState they run while the
     * repository lock is held.
     */
    fun notifyListeners() {
        listeners.forEach { listener ->
            // a failing listener must not stop the others
            try { listener() } catch (e: Throwable) { }
        }
    }

    /** User-facing record types available on this Odoo server. */
    fun getRecordTypes(): List<OptionItem> {
        // Offered entries must allow creation and not be config entries; "New lead" is shown as
        // "Lead".
        val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
        val installed = (cat?.visibleEntries ?: emptyList())
            .filter { it.canCreate && !it.config }
            .map { OptionItem(it.id,
                it.label.removePrefix("New ").trim().replaceFirstChar { c -> c.uppercase() }, it) }
        // type map for empty catalogs
        val fallback = listOf("crm.lead" to "Lead", "hr.applicant" to "Applicant",
            "project.task" to "Task", "helpdesk.ticket" to "Ticket", "res.partner" to "Contact",
            "calendar.event" to "Meeting", "mail.activity" to "Activity", "note" to "Note"
        ).map { (a, b) -> OptionItem(a, b, null) }
        // Use fallback also when only built-in entries are installed.
        val base = if (installed.isEmpty() || installed.all { it.setting?.builtin == true }) {
            // Fallback types come first, so when an installed entry has the same label, distinctBy
            // keeps the fallback item.
            fallback + installed
        } else installed
        // Common type names, sorted separately from the rest.
        val subStrip = listOf("lead", "applicant", "task", "ticket", "contact",
            "meeting", "activity", "note", "to-do", "todo")
        // The sort key is false before true: uncommon labels come first, then the common ones,
        // each group alphabetical, e.g. "Invoice" before "Lead"; at most 60 items are returned.
        return base
            .distinctBy { it.label.lowercase() }
            .sortedWith(compareBy<OptionItem>({ it.label.lowercase() in subStrip }, { it.label.lowercase() }))
            .take(60)
    }

    /** Key of the record type matching the first new-record shortcut, or null. */
    fun getNewRecordTitle(): String? {
        // Works only from the first available new-record shortcut that has a type id.
        val new = findNewRecordItem() ?: return null
        val sc = new.shortcut
        val targetModel = sc.model
        val choices = getRecordTypes()
        // By entry id first
        choices.firstOrNull { it.key == sc.entryId }?.let { return it.key }
        // Same model and same quick-create setting as the shortcut's type
        choices.firstOrNull { item ->
            val s = item.setting
            // Matches on model and on equal quickCreate; when neither side resolves to a
            // ModelInfo, both sides are null and count as equal.
            s != null && s.model == targetModel &&
                resolveAction(s.getTypeKey(), s)?.quickCreate ==
                findModel(findNewRecordItem()?.typeId ?: "")?.let { resolveAction(it.getTypeKey(), it) }?.quickCreate
        }?.let { return it.key }
        // Fallback to first match
        return choices.firstOrNull { (it.setting?.model ?: it.key) == targetModel }?.key
    }

    /** One tracked shortcut, or null. */
    fun findNewRecordItem(): ResolvedShortcut? =
        getAllShortcuts().firstOrNull { it.shortcut.kind == RecordType.NEW_RECORD && it.typeId != null }

    /** New-record shortcuts not among [getDistinctNewRecords]. */
    fun getUnusedNewRecords(): List<ResolvedShortcut> {
        // Because getDistinctNewRecords keeps only the first three distinct type ids, this returns
        // the distinct ones after them. Example: A, B, A, C, D gives [D].
        val active = getDistinctNewRecords().map { it.typeId }.toSet()
        return getAllShortcuts()
            .filter { it.shortcut.kind == RecordType.NEW_RECORD && it.typeId != null && it.typeId !in active }
            .distinctBy { it.typeId }
    }

    /** One entry per NEW_RECORD widget that has a record type, at most three. */
    fun getDistinctNewRecords(): List<ResolvedShortcut> {
        // distinctBy keeps the first shortcut of each type id in workspace order.
        return getAllShortcuts()
            .filter { it.shortcut.kind == RecordType.NEW_RECORD && it.typeId != null }
            .distinctBy { it.typeId }
            .take(3)
    }

    /** Replace all widgets with the role-aware default collection. */
    fun resetToDefault(): Pair<Workspace, List<String>> {
        // Falls back to the unsaved default preset when no workspace is active.
        val preset = getPreset()
        // Custom setups have no rebuildable roles
        if (preset.roles.isEmpty()) {
            selectedPreset = preset
            // Keeps the workspace's id, name and other fields and swaps in only the default
            // shortcuts.
            updateState { it.updateWorkspace { ws -> ws.copy(shortcuts = defaultPreset().shortcuts) } }
            // The second list is empty here because nothing was rebuilt from roles.
            return Pair(getPreset(), emptyList())
        }
        // Rebuilds in place with the same name and roles instead of creating a new workspace.
        return buildShortcuts(preset.name, preset.roles, false)
    }

    /** Add a shortcut for the record type [key] to the active workspace. */
    @Synchronized fun addModelShortcut(key: String): Boolean {
        // Returns false only when the key is not among the offered record types.
        val model = getRecordTypes().find { it.key == key } ?: return false
        // Installs and saves the default workspace first, so updateWorkspace below has an active
        // workspace to change.
        if (getWorkspaceState().getActiveWorkspace() == null) {
            synchronized(this) {
                val fresh = getWorkspaceState()
                val updated = fresh.withActive(defaultPreset()).copy(activeId = "ws-default")
                workspaceState = updated; fieldCache = null
                store.saveState(updated); notifyListeners()
            }
        }
        // Fallback items carry no setting, so their key is used as the model name.
        val targetModel = model.setting?.model ?: key
        updateState { state ->
            state.updateWorkspace { ws ->
                if (ws.shortcuts.any { it.kind == RecordType.ADD_SCREEN && it.model == targetModel }) return@updateWorkspace ws
                ws.withNewShortcut(model.label, RecordType.ADD_SCREEN) {
                    it.copy(model = targetModel, entryId = key)
                }
            }
        }
        return true
    }

    /**
     * The new order is computed by the state's reorderShortcuts and then stored as the active
     * workspace's shortcuts.
     */
    fun reorder(list: List<String>) {
        updateState { s ->
            s.updateWorkspace { ws ->
                ws.copy(shortcuts = s.reorderShortcuts(list))
            }
        }
    }

    /** Resolve all shortcuts of the active workspace. */
    fun getAllShortcuts(includeUnavailable: Boolean = false): List<ResolvedShortcut> {
        // The snapshot is loaded once per call and shared by every shortcut below.
        val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
        val resolved = getPreset().shortcuts.map { f ->
            val name = f.labelFor(accountKeyProvider() as String)
            val entryId = f.entryId
            val modelId = f.model
            val kind = f.kind

            // Kinds are matched by enum position, so reordering RecordType's constants changes
            // which branch a kind takes.
            when (kind.ordinal) {
                0 -> {
                    // widget target: keep saved id, show by current model metadata
                    val liveEntry = if (entryId != null && cat != null) {
                        // The saved entry id is kept; only its visibility in the current snapshot
                        // is checked.
                        cat.findVisibleByRef(entryId)
                    } else null

                    // target missing from a non-empty catalog: unavailable
                    if (cat != null && cat.entries.isNotEmpty() && liveEntry == null) {
                        val key = entryId ?: modelId ?: ""
                        // "crm.lead~2" gives rawId "crm.lead", so a variant still matches an entry
                        // of the base model.
                        val rawId = key.substringBeforeLast('~')
                        val match = cat.entries.find { entry ->
                            entry.id == key || entry.model == rawId
                        }
                        // show specific hidden or missing reasons
                        val reason = when {
                            // Reasons are checked in order: create permission, then form, then a
                            // generic reason; no match at all means the model is absent.
                            match != null && !match.canCreate -> match.blockedReason
                                ?: "No permission to create"
                            match != null && !match.hasForm ->
                                "Odoo has no form for this"
                            match != null -> "Cannot be created from the phone"
                            else -> "Not in your Odoo (the app is not installed or hidden for you)"
                        }
                        // Unavailable shortcuts get no type id and no catalog entry.
                        ResolvedShortcut(f, name, false, reason, null, null)
                    } else {
                        var typeId: String? = null
                        if (kind == RecordType.NEW_RECORD) {
                            // Without a live entry, the type id is derived from the saved
                            // reference: "project.task~x" splits into model "project.task" and
                            // variant "x"; when the registry does not know the pair and no special
                            // name applies, "crm.lead" gives "g:crm.lead".
                            typeId = if (liveEntry != null) liveEntry.getTypeKey() else {
                                val base = entryId ?: modelId ?: ""
                                val modelPart = base.substringBeforeLast('~')
                                val variant = base.substringAfterLast('~', "").ifEmpty { null }
                                ModelRegistry.findApp(modelPart, variant)?.key ?: when (base) {
                                    "mail.activity" -> "activity"
                                    "calendar" -> "calendar"
                                    "note" -> "note"
                                    else -> "g:$base"
                                }
                            }
                            // shortcuts that differ from their plain model get their own type id
                            var custom = true
                            // A shortcut with pinned set is always treated as custom.
                            if (f.pinned == null) {
                                // Catalog defaults apply only when the live entry has exactly the
                                // saved entry id; otherwise any defaults stored on the shortcut
                                // make it custom.
                                val defaults = if (liveEntry != null && liveEntry.id == entryId) {
                                    ShortcutFactory.createFromModel(liveEntry).defaults ?: emptyMap()
                                } else emptyMap()
                                if (f.defaults == defaults) {
                                    // With matching defaults, the shortcut is custom only when its
                                    // display label differs case-insensitively from the model's
                                    // label; a type with no ModelInfo is never custom.
                                    val info = resolveAction(typeId, liveEntry)
                                    custom = if (info == null) false
                                    else SubjectResolver.displayLabel(f.label).lowercase() != info.label.lowercase()
                                }
                            }
                            if (custom) {
                                // Custom shortcuts get ids such as "g:crm.lead#sc-lead", which
                                // getFieldMap and findAction split back at the last '#'.
                                typeId = "$typeId#${f.id}"
                            }
                        }
                        ResolvedShortcut(f, name, true, null, typeId, liveEntry)
                    }
                }
                // phone calls
                6 -> if (FeatureFlags.callsEnabled) {
                    ResolvedShortcut(f, name, true, null, null, null)
                } else {
                    ResolvedShortcut(f, name, false, "Phone calls are not part of this build", null, null)
                }
                else -> ResolvedShortcut(f, name, true, null, null, null)
            }
        }
        // Unavailable shortcuts are dropped unless requested, keeping workspace order.
        return resolved.filter { includeUnavailable || it.available }
    }

    /**
     * Return home-screen shortcuts.
     */
    fun getShortcuts(): ArrayList<DynamicShortcutData> {
        // Add-screen shortcuts are excluded; the count comes from MathUtils.clamp(3, 0, 12) and
        // each rank is the list position.
        return getAllShortcuts().filter { it.shortcut.kind != RecordType.ADD_SCREEN }
            .take(MathUtils.clamp(3, 0, 12))
            .mapIndexedTo(ArrayList()) { i, entry -> toShortcut(entry, i) }
    }

    /**
     * Return the system-share list.
     */
    fun buildShareList(context: Context, inApp: Boolean): ArrayList<ShortcutSpec> {
        val role = getWorkspaceState()
        // Workspace shortcuts are shared only after the role question has been asked; before that,
        // or when none qualify, the default record shortcuts are used.
        val processed: List<ShortcutSpec> = if (role.roleAsked) {
            val shared = getAllShortcuts(false)
                .filter { it.shortcut.kind != RecordType.ADD_SCREEN && it.shortcut.kind != RecordType.TEMPLATE_REPLY }
                .take(MathUtils.clamp(4, 0, 10))
                .mapIndexed { i, entry -> toShortcut(entry, i) }
                .map { entry ->
                    ShortcutSpec(id = entry.shortcutId, shortLabel = entry.shortLabel,
                        longLabel = entry.longLabel, iconResId = R.drawable.lazy_sc_plus,
                        iconKind = "", intentAction = null,
                        drawableResId = entry.icon, tint = entry.colour, onInvoke = ScreenCallbacks(9, entry)
                    )
                }
            shared.ifEmpty { defaultShareShortcuts() }
        } else defaultShareShortcuts()
        // Launcher entries always follow the workspace entries; the add-last entry appears only
        // when building inside the app.
        val launcher = buildList<ShortcutSpec> {
            add(ShortcutSpec(id = "lazy_share_new_lead", shortLabel = context.getString(R.string.lazy_share_new_lead),
                longLabel = context.getString(R.string.lazy_sc_new_lead_long), iconResId = R.drawable.lazy_sc_plus,
                iconKind = "lazy", intentAction = "capture",
                intentData = setOf("com.synoria.capture.category.SHARE_NEW_LEAD")))
            if (inApp) {
                add(ShortcutSpec(id = "lazy_share_add_last", shortLabel = context.getString(R.string.lazy_share_add_last),
                    longLabel = context.getString(R.string.lazy_share_add_last), iconResId = R.drawable.lazy_sc_plus,
                    iconKind = "lazy", intentAction = "today",
                    intentData = setOf("com.synoria.capture.category.SHARE_ADD_LAST")))
            }
        }
        return ArrayList(processed + launcher)
    }

    /** Read current state. */
    @Synchronized fun getWorkspaceState(): WorkspaceState {
        // The version is read on every call, and a null version counts as 0.
        val v = (versionProvider() as Number?)?.toInt() ?: 0
        var state = workspaceState
        // Cached state is dropped when the version changes.
        if (state != null && cachedVersion != v) state = null
        state?.let { return it }
        // With nothing stored, parseProfile(null) supplies the initial state.
        val fromStore = store.loadState() ?: parseProfile(null)
        // Ensure a default workspace exists
        val loaded: WorkspaceState = if (fromStore.workspaces.isEmpty()) {
            // Guarantees at least one workspace, with "ws-default" active.
            fromStore.withActive(defaultPreset()).copy(activeId = "ws-default")
        } else fromStore
        // Recording the version together with the state is what lets the version check above reuse
        // it; the lookup cache is reset because the state object changed.
        workspaceState = loaded; cachedVersion = v
        fieldCache = null
        return loaded
    }

    /** Resolve [typeId] to a [ModelInfo] from catalog info. */
    fun resolveAction(typeId: String, entry: CatalogEntry?): ModelInfo? {
        // Built-in models win over custom models, and both win over catalog data; an id without
        // the "g:" prefix found in neither list gives null.
        OdooModels.builtInModels.find { it.id == typeId }?.let { return it }
        OdooModels.customModels.find { it.id == typeId }?.let { return it }
        if (typeId.startsWith("g:")) {
            // For "g:" ids the order is the given entry, pinned entries, the live snapshot, and
            // finally the bare model name, so "g:crm.lead" with no entry anywhere still resolves
            // by name.
            entry?.let { catalog -> return SubjectResolver.fromEntry(catalog) }
            // Add-on entry may live in pinned map.
            pinnedModels[typeId.removePrefix("g:")]?.let {
                return SubjectResolver.fromEntry(it)
            }
            // Fall back to live catalog
            val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
            cat?.findById(typeId.removePrefix("g:"))?.let { SubjectResolver.fromEntry(it) }?.let { return it }
            return SubjectResolver.fromModelName(typeId.removePrefix("g:"))
        }
        return null
    }

    /** Resolve the shortcut type [id] to a [ModelInfo] with the shortcut's label. */
    fun findAction(id: String): ModelInfo? {
        // "g:crm.lead#sc-1" gives modelRaw "g:crm.lead" and gid "sc-1".
        val modelRaw = id.substringBeforeLast('#', id)
        val cat = (dataSource.payload as SnapshotCache).loadSnapshot()
        val gid = id.substringAfterLast('#', "").takeIf { it.isNotEmpty() }
        // Without a shortcut id, only "g:" ids resolve, and they resolve with no catalog entry.
        if (gid == null) {
            if (modelRaw.startsWith("g:")) return resolveAction(modelRaw, null)
            return null
        }
        val field = findField(gid)

        // widget target still exists in snapshot.
        val entry: CatalogEntry? = field?.entryId?.let { cat?.findVisibleByRef(it) }
            ?: modelRaw.takeIf { it.startsWith("g:") }?.let { cat?.findById(it.removePrefix("g:")) }
        // The entry is looked up by the shortcut's saved entry id first, then by the catalog id
        // inside modelRaw.
        val action = resolveAction(modelRaw, entry) ?: return null
        // When the shortcut id matches no stored shortcut, the plain model info is returned.
        if (field == null) return action
        // The shortcut's pinned value, when set, overrides the model's own quickCreate.
        return SubjectResolver.withShortcut(action, id, SubjectResolver.displayLabel(field.label), field.pinned ?: action.quickCreate)
    }

    /** Atomically apply [reducer] and notify listeners. */
    @Synchronized fun updateState(reducer: (WorkspaceState) -> WorkspaceState) {
        // Reading and replacing the state under the same lock keeps concurrent updates from
        // overwriting each other.
        val next = reducer(getWorkspaceState())
        workspaceState = next; fieldCache = null
        // Saved before notifying, so listeners that reload see the new state.
        store.saveState(next); notifyListeners()
    }

    /**
     * The default preset returned here is not saved until a state write stores it.
     */
    fun getPreset(): Workspace = getWorkspaceState().getActiveWorkspace() ?: defaultPreset()

    /** The stored state, as the home screen names it. */
    fun config(): WorkspaceState = getWorkspaceState()

    /** The active workspace (the default preset when there is none). */
    fun activeWorkspace(): Workspace = getPreset()

    /** The active workspace's shortcuts, resolved. */
    fun shortcuts(includeUnavailable: Boolean): List<ResolvedShortcut> = getAllShortcuts(includeUnavailable)

    /** The stored state (OdooModels' name). */
    fun workspaceState(): WorkspaceState = getWorkspaceState()

    /** The catalog source: its [ActionDispatcher5.cache] is the menu snapshot cache. */
    val settings: ActionDispatcher5 get() = dataSource

    /** The add-on catalog entries the workspace pinned, by entry id. */
    val catalog: Map<String, CatalogEntry> get() = pinnedModels

    /** Bumped on each state change. */
    val revision: Int get() = stateRevision

    // OdooModels.allModels' cache of the workspace's models, valid for this state, snapshot and revision.
    @Volatile var cachedState: WorkspaceState? = null
    @Volatile var cachedSnapshot: MenuSnapshot? = null
    @Volatile var cachedRevision: Int = -1
    @Volatile var cachedModels: List<ModelInfo> = emptyList()

    /** The active workspace, as the screens read it. */
    val preset: Workspace @JvmName("activePreset") get() = getPreset()

    /** The shortcuts of the active workspace. */
    val shortcuts: List<Shortcut> get() = getPreset().shortcuts

    /** A fresh shortcut id. */
    fun newId(): String = ShortcutIds.newId()

    /** Moves the active workspace's shortcut at [from] to [to]; out-of-range positions change nothing. */
    fun moveShortcut(from: Int, to: Int) {
        // Both positions are checked against the original size; after the removal, the insert at
        // the last index appends. Example: from 0 to 2 on [a, b, c] gives [b, c, a].
        val list = shortcuts.toMutableList()
        if (from !in list.indices || to !in list.indices) return
        list.add(to, list.removeAt(from))
        setShortcuts(list)
    }

    /** Replaces the shortcuts of the active workspace. */
    fun setShortcuts(shortcuts: List<Shortcut>) = updateState { it.withActive(getPreset().copy(shortcuts = shortcuts)) }

    /** Sets up the workspace for the role picked in first-run setup. */
    fun submit(role: String): Pair<Workspace, List<String>> = createSetup(listOf(role))
    /** [updateState] with an untyped state transform (DeleteAction 9 posts ActionMapper(0), which only re-saves and notifies). */
    fun post(reducer: (Any?) -> Any?) = updateState { reducer(it) as WorkspaceState }

    /**
     * Without asNewWorkspace, the rebuilt workspace replaces the active one.
     */
    fun createSetup(list: List<String>, asNewWorkspace: Boolean = false): Pair<Workspace, List<String>> =
        buildShortcuts(null, list, asNewWorkspace)

    companion object {

        // Builds a new instance on each call with the fixed id "ws-default", which
        // getWorkspaceState and addModelShortcut also use as the active id.
        fun defaultPreset(): Workspace = Workspace(
            "ws-default", "My setup", emptyList(),
            listOf(
                createNewRecord("sc-lead", "New lead", "crm.lead", "crm.lead", "bolt", "Purple"),
                createNewRecord("sc-contact", "New contact", "res.partner", "res.partner", "person", "Blue"),
                createNewRecord("sc-task", "New task", "project.task", "project.task", "check", "Green"),
                ShortcutFactory.defaultShortcut(RecordType.FIND, "sc-find"),
                ShortcutFactory.defaultShortcut(RecordType.LEAD_QUEUE, "sc-queue"),
                ShortcutFactory.defaultShortcut(RecordType.MY_DAY, "sc-myday"),
                ShortcutFactory.defaultShortcut(RecordType.PLAN, "sc-plan"),
                ShortcutFactory.defaultShortcut(RecordType.CALLS, "sc-calls"),
                ShortcutFactory.defaultShortcut(RecordType.TODAY, "sc-today")),
            5, HomeSection.defaultSections, emptyList(), emptyList())

        /**
         * The share list used when the workspace gives none: [defaultPreset]'s record shortcuts
         * (new lead, contact, task), built as the shared list builds its entries.
         */
        fun defaultShareShortcuts(): List<ShortcutSpec> =
            defaultPreset().shortcuts.filter { it.kind == RecordType.NEW_RECORD }
                .mapIndexed { i, s -> toShortcut(ResolvedShortcut(s, s.label, true, null, s.model, null), i) }
                .map { entry ->
                    ShortcutSpec(id = entry.shortcutId, shortLabel = entry.shortLabel,
                        longLabel = entry.longLabel, iconResId = R.drawable.lazy_sc_plus,
                        iconKind = "", intentAction = null,
                        drawableResId = entry.icon, tint = entry.colour, onInvoke = ScreenCallbacks(9, entry)
                    )
                }

        // Entry id and model are passed separately, and colour defaults to "Gray".
        private fun createNewRecord(id: String, label: String, model: String, entryId: String, icon: String, colour: String = "Gray") =
            Shortcut(id = id, kind = RecordType.NEW_RECORD,
                label = label, icon = icon, colour = colour,
                model = model, entryId = entryId)

        // The index becomes the shortcut rank, and the extras carry the action and shortcut id
        // used to run it.
        fun toShortcut(e: ResolvedShortcut, index: Int): DynamicShortcutData {
            val long = e.label
            // The short label is the first 10 characters trimmed, e.g. "New opportunity" gives
            // "New opport"; if those characters are all blank, the full label is used.
            val short = long.take(10).trim().ifEmpty { long }
            return DynamicShortcutData(
                shortcutId = e.shortcut.id, shortLabel = short, longLabel = long,
                icon = e.shortcut.icon, colour = e.shortcut.colour,
                rank = index, extras = mapOf("action" to "com.synoria.capture.action.RUN_SHORTCUT", "shortcut_id" to e.shortcut.id))
        }
    }

    /** The workspace state (PlanScreen's AppState.session.settings()). */
    fun settings(): WorkspaceState = getWorkspaceState()

    /** The active workspace, or null when none is set up. */
    fun preferences(): Workspace? = getWorkspaceState().getActiveWorkspace()

    /** The workspace state, as My day reads the profile ([WorkspaceState.isReady]). */
    val lazyProfile: WorkspaceState get() = getWorkspaceState()
}
