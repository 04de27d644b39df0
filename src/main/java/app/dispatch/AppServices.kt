/*
 * AppServices keeps four untyped slots, and each constructor fills them for one role. Its methods
 * cast the slots to whatever that role needs, so a method called on an instance built by another
 * constructor fails with a ClassCastException. The roles are: a phone-lookup cache saved as JSON;
 * capture-state files per slot plus menu snapshots; calendar event creation and deletion backed by
 * a record store; the active and added fragment sets; action-mode callback wrapping; lazily
 * created settings cards; collection of phone numbers; and health readings for WebView, Odoo,
 * companies, calls and Play services. The static helpers take the instance they work on as an
 * explicit argument.
 */
package app.dispatch

import androidx.appcompat.view.ActionMode as CompatActionMode
import actionmode.ModeWrapper
import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import app.cache.FileCache
import app.util.AiSettings
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.provider.CalendarContract
import android.provider.DocumentsContract
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.overlay2.ActionId as ActionKind
import app.assist.state.NumberEntry
import app.assist.NumberSource
import app.assist.NumberKeys
import app.assist.OwnNumbers
import app.activity2.ActivityFeed
import app.activity2.DailyStats
import app.activity2.NotifySettings
import app.activity2.RecentsPrefs
import app.activity2.TodayStore
import app.calendar.AlreadyCreated
import app.calendar.Unchanged as AlreadyDeleted
import app.calendar.CalendarEvent
import app.capture.SettingsPage
import androidx.emoji2.text.o_2
import androidx.emoji2.text.s_2
import emojidata.EmojiTable
import app.calendar.EntryStatus as EventWithCurrent
import app.calendar.LocallyChanged as ChangedInCalendar
import app.calendar.MessageFailure as CreateFailed
import app.calendar.CreateEventResult as CreateResult
import app.calendar.Created
import app.calendar.EventData
import app.calendar.CalendarMessageException as DeleteFailed
import app.calendar.SyncOutcome as DeleteResult
import app.calendar.Removed as Deleted
import app.calendar.DuplicateFound
import app.calendar.CalendarEventSpec as EventDraft
import app.calendar.EventUtils as EventDrafts
import app.records.EventRecord
import app.calendar.InvalidDraft
import app.calendar.Unchanged as UnknownEvent
import app.calls.SimSupport as CallsSupport
import app.calls.LookupResult
import app.calls.LookupStatus
import app.calls.PhoneNumbers
import app.calls.RecordCache
import app.ui.ConnectionStore as JsonFile
import app.capture.model.OdooClient
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.company.CompanyRefresher
import calendar.sync.CalendarStore as DeviceCalendar
import app.health.CompaniesHealth
import app.health.WebViewHealth
import app.menu2.MenuSnapshot
import app.activity.parseProfile
import app.activity.ServerProfiles as OdooVersions
import app.odoo.sync.RecordKind
import app.media.AttachVault as MediaAccess
import app.media.FolderScanner
import app.media.FileQuery as ScanOptions
import app.media.FileCategory
import app.media.MediaSource as FolderPurpose
import app.assist.state.PartnerLookupResult
import app.assist.state.PartnerLookupResult as FolderPreview
import app.dispatch.CaptureLink as CaptureEntry
import app.ui.ContactDataBuilder as CaptureBridge
import app.records.EventRecordStore
import app.records.all
import app.records.deleted
import app.records.end
import app.records.find
import app.records.save
import app.records.start
import app.rules.ConnectionStore as ChoiceStore
import app.rules.TemplateRepository
import app.rules.RecentPeopleStore
import app.domain.OdooVersion as ServerInfo
import app.domain.ModelCalls as ServerInfoParser
import app.ui3.SectionCard
import app.ui3.SwitchRow
import app.shortcut2.WorkspaceState as CaptureState
import app.zone.ZoneSource
import java.util.HashMap as SimpleMap
import q2.Provider as Factory
import b1.c_2 as EventStore
import a1.d as WorkScheduler
import b1.i_2 as SyncGuard
import q2.Provider as InstanceFactory
import androidx.core.internal.view.SupportMenuItem as CompatMenuItem
import androidx.core.internal.view.SupportMenu as CompatMenu
import androidx.appcompat.view.menu.MenuItemWrapperICS as ItemWrapper
import androidx.appcompat.view.menu.MenuWrapperICS as MenuWrapper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import outbox.PrefStore
import outbox.StoreFactory
import com.google.android.gms.common.GoogleApiAvailabilityLight
import q2.Provider
import outbox.HistoryStore
import java.io.File
import java.io.FileFilter
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor

/** The four slots hold different objects depending on the constructor that built the instance. */
@Suppress("UNCHECKED_CAST")
class AppServices : Factory {
    /**
     * Static helpers that receive the instance explicitly and read its slots in the same way the
     * instance methods do.
     */
    companion object {
        /** The session's client scoped to the record's company [companyId] (FactMapper 23's actions). */
        @JvmStatic
        fun lookup(companyId: Int): OdooClient = CompanyContext.applyCompany(SessionManager.client(), companyId)

        /** Stores the found lookups of [map] for [scope] and returns how many cache entries changed. */
        @JvmStatic
        fun setResult(services: AppServices, scope: String, map: LinkedHashMap<String, LookupResult>): Int {
            // Counts results that were added or replaced; the cache file is written only when this
            // is above zero.
            var changed = 0
            // Locks on the third slot, the same monitor that storeResult, cachedResult and entries
            // use, so the shared list is read and changed under one lock. The third slot must be
            // non-null or the !! throws.
            synchronized(services.third!!) {
                val list = services.entries()
                // One timestamp serves the whole call, so the freshness checks and the new entries
                // agree on "now".
                val now = System.currentTimeMillis()
                for ((key, value) in map) {
                    // Only FOUND results are stored here; not-found and error results in the map
                    // leave the cache untouched.
                    if (value.status != LookupStatus.FOUND) continue
                    // The cache key is the normalized number, while the stored result keeps the
                    // raw key as its number.
                    val normalized = PhoneNumbers.normalizeNumber(key)
                    val cached = list.firstOrNull { it.scope == scope && it.number == normalized }
                    // A found result younger than ten minutes stays as it is.
                    if (cached != null && now - cached.timestamp < 600000L && cached.detail.status == LookupStatus.FOUND) continue
                    // The first match of the cached result, which may carry a next activity or a
                    // last note worth keeping.
                    val previous = cached?.detail?.firstMatch()
                    // Merging needs three things: the old first match has a next activity or a
                    // last note, and the new first match has the same record id and the same kind.
                    // For example, a cached partner 42 with a note, looked up again as partner 42,
                    // keeps that note. Any other case falls through to a plain replace.
                    if (cached != null && previous != null && (previous.nextActivity.isNotEmpty() || previous.lastNote.isNotEmpty())
                        && value.firstMatch()?.recordId == cached.detail.firstMatch()?.recordId
                        && value.firstMatch()?.kind == cached.detail.firstMatch()?.kind
                    ) {
                        // Same record as before: keep its next activity and last note.
                        val fresh = value.firstMatch()!!
                        val old = cached.detail.firstMatch()!!
                        // Removing the old entry and inserting at index 0 keeps the list
                        // newest-first, which the trimming below depends on.
                        list.remove(cached)
                        list.add(
                            0,
                            RecordCache(
                                scope, normalized, now,
                                value.copy(
                                    number = key,
                                    matches = listOf(fresh.copy(nextActivity = old.nextActivity, lastNote = old.lastNote)) +
                                        value.matches.drop(1)
                                )
                            )
                        )
                    } else {
                        if (cached != null) {
                            list.remove(cached)
                        }
                        // A plain replace also clears the stale flag, so a result that was served
                        // stale becomes fresh again.
                        list.add(0, RecordCache(scope, normalized, now, value.copy(number = key, stale = false)))
                    }
                    changed++
                }
                // The list is capped at 250 entries by dropping from the tail, which holds the
                // entries touched longest ago. For example, 251 entries lose exactly one.
                while (list.size > 250) {
                    list.removeAt(list.size - 1)
                }
                // 604800000 ms is 7 × 24 × 3600 × 1000, one week. Older entries are dropped from
                // the in-memory list even when nothing is saved.
                list.removeAll { now - it.timestamp > 604800000L }
                if (changed > 0) {
                    services.saveEntries(list)
                }
            }
            // Callers can use a zero return to tell that no found result needed storing.
            return changed
        }

        @JvmStatic
        fun webViewHealth(): WebViewHealth {
            // Any exception from WebView.getCurrentWebViewPackage becomes null, and a null package
            // reports all three fields as null.
            val info = runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
                ?: return WebViewHealth(null, null, null)
            val versionName = info.versionName
            // The major version is the text before the first dot: "120.0.1" gives 120, and a
            // non-numeric prefix gives null.
            return WebViewHealth(info.packageName, versionName, versionName?.substringBefore('.')?.toIntOrNull())
        }

        /** The app settings store (AiSettings.sp, where the settings screen keeps autoClose). */
        val sp: SharedPreferences get() = AiSettings.sp

        /** The on-disk cache of server answers (AppDataCleaner clears it with the app's data). */
        val filesCache: FileCache get() = FileCache

        /** webViewHealth under the name DiagnosticsBuilder uses. */
        @JvmStatic
        fun getWebViewInfo(): WebViewHealth = webViewHealth()

        /** diagnostics under the name DiagnosticsBuilder uses. */
        @JvmStatic
        fun collectDiagnostics(): CompaniesHealth? = diagnostics()

        @JvmStatic
        fun addSwitch(services: AppServices, title: String, checked: Boolean, onChange: (AppServices, Boolean) -> Unit) {
            // Needs an instance whose first slot is a Context and whose third slot is a
            // SectionCard. The toggle callback receives the same services together with the new
            // checked state.
            val row = SwitchRow(services.first as Context, title, onToggle = { onChange(services, it as Boolean) })
            row.switch.isChecked = checked
            (services.third as SectionCard).addRow(row)
        }

        /** True when the calendar's event no longer has the recorded title, start or end. */
        @JvmStatic
        fun eventChanged(record: EventRecord, event: CalendarEvent): Boolean {
            return event.title != record.title || event.start != record.start || event.end != record.end
        }

        /** Reads the company state without creating it; null when reading fails. */
        @JvmStatic
        fun diagnostics(): CompaniesHealth? {
            // Any exception while reading the connection or the company context returns null
            // instead of a partial report.
            return runCatching {
                val status = SessionManager.getSettings()
                val context = CompanyContext.activeState
                if (context == null) {
                    // Without a company context, the count is -1 and every text field is empty.
                    CompaniesHealth(status.connected, -1, "", false, "", "", emptyList(), "")
                } else {
                    context.loadAccount()
                    val companies = context.profile
                    context.loadAccount()
                    val session = context.diagnostics
                    val connected = status.connected
                    // A count of -1 also means the company list is not loaded, as opposed to 0 for
                    // an empty list.
                    val count = companies?.companies?.size ?: -1
                    var label = session?.source ?: ""
                    if (label.isBlank()) {
                        // With no session display name, the label falls back to "saved" when a
                        // company list exists, and stays empty otherwise.
                        label = if (companies != null) "saved" else ""
                    }
                    val enabled = session != null && session.failed
                    val userName = session?.error ?: ""
                    val database = session?.hint ?: ""
                    val allowed = session?.summaryLines() ?: emptyList()
                    context.loadAccount()
                    val companyId = context.selection.defaultId
                    // The current company name is filled only when the selected id is in the
                    // loaded list; otherwise it is empty.
                    val current = companyId.takeIf { companies != null && companies.hasCompany(it) }
                    val currentName = current?.let { companies?.displayName(it) } ?: ""
                    CompaniesHealth(connected, count, label, enabled, userName, database, allowed, currentName)
                }
            }.getOrNull()
        }

        /*
         * The app-wide services: the application context, and stores kept under the lazy folder or
         * the lazy_prefs preferences, each built once on first use by StoreFactory given its kind.
         */
        lateinit var app: Context

        /** The services themselves, for callers that reach them through an instance. */
        val instance: Companion get() = this

        private val prefStoreLazy = lazy(StoreFactory(16))
        private val connectionStoreLazy = lazy(StoreFactory(17))
        private val feedLazy = lazy(StoreFactory(18))
        private val recentsLazy = lazy(StoreFactory(19))
        private val notifyLazy = lazy(StoreFactory(20))
        val dayKeyStoreLazy = lazy(StoreFactory(22))
        private val learnedLazy = lazy(StoreFactory(23))
        private val templatesLazy = lazy(StoreFactory(24))
        private val statsLazy = lazy(StoreFactory(25))
        private val todayLazy = lazy(StoreFactory(26))

        /** Takes effect once; later calls keep the first application context. */
        @JvmStatic
        fun init(ctx: Context) {
            if (!::app.isInitialized) app = ctx.applicationContext
        }

        /** The folder of the lazy stores; made on each call, which does nothing once it exists. */
        @JvmStatic
        fun lazyDir(): File = File(app.filesDir, "lazy").also { it.mkdirs() }

        /** The people used lately (lazy/recents.json), newest first, as "People lately" lists them. */
        val recentsFile: RecentPeopleStore by lazy { RecentPeopleStore(File(lazyDir(), "recents.json")) }

        fun recentsFile(): RecentPeopleStore? = recentsFile

        /** The log of records created from captures (lazy/captures.jsonl), one JSON object a line. */
        fun captureLog(): CaptureHistory = CaptureHistory(File(lazyDir(), "captures.jsonl"))

        /** The key of the saved Odoo connection (server|database|uid), or "" when no Odoo is connected. */
        @JvmStatic
        fun accountKey(): String = runCatching { SessionManager.getStore(); CompanyRefresher.cacheKey() }.getOrNull() ?: ""

        @JvmStatic
        fun currentAccountKey(): String = accountKey()

        @JvmStatic
        fun connectionKey(): String = accountKey()

        @JvmStatic
        fun prefStore(): PrefStore = prefStoreLazy.value as PrefStore

        @JvmStatic
        fun connectionStore(): ChoiceStore = connectionStoreLazy.value as ChoiceStore

        internal val dayCounterStore: ActivityFeed get() = feedLazy.value as ActivityFeed

        @JvmStatic @JvmName("dayCounterStore")
        internal fun dayCounterStore(): ActivityFeed = dayCounterStore

        internal val recentsSettings: RecentsPrefs get() = recentsLazy.value as RecentsPrefs

        internal fun recentsSettings(): RecentsPrefs = recentsSettings

        internal fun helperPrefs(): RecentsPrefs = recentsSettings

        internal val settingsStore: NotifySettings get() = notifyLazy.value as NotifySettings

        internal fun settingsStore(): NotifySettings = settingsStore

        internal fun notifySettings(): NotifySettings = settingsStore

        @JvmStatic
        fun learnedStore(): ChoiceStore = learnedLazy.value as ChoiceStore

        @JvmStatic
        fun templateStore(): TemplateRepository = templatesLazy.value as TemplateRepository

        @JvmStatic
        fun replyStore(): TemplateRepository = templateStore()

        @JvmStatic
        fun replies(): TemplateRepository = templateStore()

        internal val statsStore: DailyStats get() = statsLazy.value as DailyStats

        internal fun statsStore(): DailyStats = statsStore

        internal fun statsPrefs(): DailyStats = statsStore

        internal fun snapshotStore(): TodayStore = todayLazy.value as TodayStore
    }

    /**
     * Its meaning depends on the constructor: a Context, a directory, a JsonFile, a callback, a
     * parent layout, a calendar, a provider or an own-number list.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /**
     * The generic constructor that get() uses; the caller decides what each slot holds.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Capture-state role: a directory, a supplier of the current slot number, the default
     * state.json, and catalog.json, which holds the menu snapshots.
     */
    constructor(dir: File, slot: () -> Int) {
        val mode = HistoryStore.PLAIN_MODE
        first = dir
        second = slot
        third = JsonFile(File(dir, "state.json"), mode)
        fourth = JsonFile(File(dir, "catalog.json"), mode)
    }

    constructor(first: String, second: String, third: String, fourth: String, extra: String) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Number-collection role: own numbers to exclude, collected NumberEntry values, own numbers
     * seen during collection, and an empty list.
     */
    constructor(ownNumbers: ArrayList<String>) {
        first = ownNumbers
        second = ArrayList<NumberEntry>()
        third = ArrayList<String>()
        fourth = ArrayList<Any?>()
    }

    /**
     * Keeps the metadata table in the first slot and the typeface in the fourth, and fills a
     * two-chars-per-entry array in the second slot from that table.
     */
    constructor(typeface: Typeface, metadataList: EmojiTable) {
        fourth = typeface
        first = metadataList
        third = s_2(1024)
        // A zero field offset means the list is absent, so its length is 0. Otherwise the word at
        // position plus offset is a relative offset to a vector whose first int is its length.
        val listOffset = metadataList.offset(6)
        val listLength: Int
        if (listOffset != 0) {
            val start = listOffset + metadataList.position
            val vector = (metadataList.buffer as ByteBuffer).getInt(start) + start
            listLength = (metadataList.buffer as ByteBuffer).getInt(vector)
        } else {
            listLength = 0
        }
        // Two chars per entry, because Character.toChars writes a surrogate pair for a
        // supplementary code point.
        second = CharArray(listLength * 2)
        val countOffset = metadataList.offset(6)
        val count: Int
        if (countOffset != 0) {
            val start = countOffset + metadataList.position
            val vector = (metadataList.buffer as ByteBuffer).getInt(start) + start
            count = (metadataList.buffer as ByteBuffer).getInt(vector)
        } else {
            count = 0
        }
        // The count is read from the same field as listLength, so the loop fills exactly the slots
        // the array was sized for.
        for (index in 0 until count) {
            val metadata = o_2(this, index)
            val idItem = metadata.b()
            val idOffset = idItem.offset(4)
            // Writes the entry's id as a code point at index*2, or code point 0 when the field is
            // absent. An invalid code point makes Character.toChars throw.
            Character.toChars(
                if (idOffset != 0) (idItem.buffer as ByteBuffer).getInt(idOffset + idItem.position) else 0,
                second as CharArray,
                index * 2
            )
            val lengthItem = metadata.b()
            val lengthOffset = lengthItem.offset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val start = lengthOffset + lengthItem.position
                val vector = (lengthItem.buffer as ByteBuffer).getInt(start) + start
                codepointsLength = (lengthItem.buffer as ByteBuffer).getInt(vector)
            } else {
                codepointsLength = 0
            }
            // A missing or empty codepoints vector aborts the whole constructor with an exception.
            if (codepointsLength <= 0) {
                throw IllegalArgumentException("invalid metadata codepoint length")
            }
            val root = third as s_2
            val endItem = metadata.b()
            val endOffset = endItem.offset(16)
            val endLength: Int
            if (endOffset != 0) {
                val start = endOffset + endItem.position
                val vector = (endItem.buffer as ByteBuffer).getInt(start) + start
                endLength = (endItem.buffer as ByteBuffer).getInt(vector)
            } else {
                endLength = 0
            }
            // Passes 0 and the codepoints vector length minus one, where the length is read again
            // from the same field as above.
            root.a(metadata, 0, endLength - 1)
        }
    }

    /**
     * Calendar role: the device calendar, the record store, a zone supplier that createEvent
     * invokes as () -> ZoneId, and a clock that gives each new record its creation time.
     */
    internal constructor(calendar: DeviceCalendar, store: EventRecordStore, zone: ZoneSource) {
        first = calendar
        second = store
        third = zone
        fourth = { System.currentTimeMillis() }
    }

    /**
     * Bit value 4 of flags picks ADD_SCREEN. For example, flags 6 gives ADD_SCREEN and flags 3
     * gives NONE.
     */
    constructor(flags: Int, first: String, second: String) {
        val none = ActionKind.NONE
        val kind = if ((flags and 4) != 0) ActionKind.ADD_SCREEN else none
        this.first = first
        this.second = second
        third = kind
        fourth = "Add another screen"
    }

    /** The capture card hint's parts: title, message, kind (ADD_SCREEN gets a button) and button label. */
    val title: Any? get() = first

    val message: Any? get() = second

    val kind: Any? get() = third

    val actionLabel: Any? get() = fourth

    /** The capture-screen role (ScreenController): its host, dispatchers, job lock and controller. */
    var context: Any?
        get() = first
        set(value) { first = value }

    var cache: Any?
        get() = second
        set(value) { second = value }

    var lock: Any?
        get() = third
        set(value) { third = value }

    var store: Any?
        get() = fourth
        set(value) { fourth = value }

    /** The health-check role (DispatchRunnable 27): context, then the lazy device facts ([store]),
     *  maker quirks ([session]) and server session ([client]) that HealthChecks.runAll reads. */
    var session: Any?
        get() = second
        set(value) { second = value }

    var client: Any?
        get() = third
        set(value) { third = value }

    /**
     * The third slot starts null so that addToSection builds the card on first use.
     */
    internal constructor(page: SettingsPage, parent: LinearLayout, title: String) {
        fourth = page
        first = parent
        second = title
    }

    constructor()

    // The capture controller's host (ScreenController builds it with the no-arg constructor): the
    // form bridge ([context]), the CPU and IO dispatchers ([cache], [lock]: Odoo and folder reads
    // run on the IO one) and the ScreenController whose match panel shows the card ([store]).
    val bridge: app.ui.ContactDataBuilder get() = first as app.ui.ContactDataBuilder
    val dispatcher: kotlinx.coroutines.CoroutineDispatcher get() = third as kotlinx.coroutines.CoroutineDispatcher
    val cardHost: app.actions.ScreenController? get() = fourth as? app.actions.ScreenController

    /** A record form is open in the capture panel. */
    fun hasOpenForm(): Boolean = bridge.owner.form != null

    /** The capture form's contact fields. */
    fun currentForm(): app.address.Extraction = bridge.owner.contact

    /** "Use as is" on the files card (SessionAction 6): the folder listing [grant] is matched again, now preselecting every copy. */
    fun handleError(grant: PartnerLookupResult) { if (cardHost?.review?.filesGrant === grant) cardHost?.review?.refreshFiles() }

    /**
     * The slot supplier is read first. The nested lock on the same object is reentrant in the JVM,
     * so it cannot deadlock.
     */
    fun loadState(): CaptureState? {
        synchronized(this) {
            val slot = (second as () -> Int)()
            synchronized(this) {
                // A slot above zero whose file exists is read from state.cN.json; any other slot
                // reads the default state.json.
                val json = (if (hasSlot(slot)) slotFile(slot) else third as JsonFile).readJsonObject()
                // An object with no keys counts as no saved state and is passed on as null.
                return parseProfile(if (json.length() <= 0) null else json)
            }
        }
    }

    /**
     * Keyed by the fragment's mWho. An existing non-null manager is kept, while a key whose value
     * is null gets replaced.
     */
    fun activate(stateManager: FragmentStateManager) {
        val fragment = stateManager.fragment
        val active = second as HashMap<String, FragmentStateManager?>
        if (active[stateManager.who] != null) {
            return
        }
        active[stateManager.who] = stateManager
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    /**
     * Retained fragments are dropped from the retained set (by key) in the fourth slot before they
     * leave the active set.
     */
    fun deactivate(stateManager: FragmentStateManager) {
        val fragment = stateManager.fragment
        if (fragment.retainInstance) {
            (fourth as HashMap<String, Fragment>).remove(stateManager.who)
        }
        // Puts null instead of removing the key, so activeFragments still lists the slot as null.
        // The log line appears only if a manager was actually present.
        if ((second as HashMap<String, FragmentStateManager?>).put(stateManager.who, null) != null &&
            FragmentManager.isLoggingEnabled(Log.VERBOSE)
        ) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    /** The ten newest events created here that were not deleted, each with its current calendar state. */
    internal fun recentEvents(): ArrayList<EventWithCurrent> {
        // The store is locked only while its records are copied out; filtering and calendar reads
        // happen outside that lock.
        val store = second as EventRecordStore
        val records = synchronized(store) { store.all() }
        return records.filter { !it.deleted }
            .sortedWith(compareByDescending { it.createdAt })
            .take(10)
            .mapTo(ArrayList()) { record ->
                var current: CalendarEvent? = null
                // A calendar error leaves current null, the same result as an event that is gone
                // from the calendar.
                try {
                    current = (first as DeviceCalendar).queryById(record.eventId)
                } catch (e: Exception) {
                }
                EventWithCurrent(record, current)
            }
    }

    /**
     * Action-mode role: the callback, a Context for the wrappers, a list of mode wrappers and a
     * map of menu wrappers.
     */
    fun onItemClicked(mode: CompatActionMode, item: MenuItem): Boolean {
        return (first as ActionMode.Callback).onActionItemClicked(
            wrapperFor(mode),
            ItemWrapper(second as Context, item as CompatMenuItem)
        )
    }

    fun onCreateMode(mode: CompatActionMode, menu: Menu): Boolean {
        val callback = first as ActionMode.Callback
        val wrapper = wrapperFor(mode)
        val menus = fourth as SimpleMap<Menu, Menu>
        // Wrapped menus are cached per Menu, so repeated callbacks get the same wrapper object.
        var wrapped = menus[menu]
        if (wrapped == null) {
            wrapped = MenuWrapper(second as Context, menu as CompatMenu)
            menus.put(menu, wrapped)
        }
        return callback.onCreateActionMode(wrapper, wrapped)
    }

    /**
     * Cache role: a JsonFile, a lock object and the loaded list. The short keys written here must
     * match what CallsSupport.parseResult reads back in entries.
     */
    fun saveEntries(list: List<RecordCache>) {
        val file = first as JsonFile
        val array = JSONArray()
        for (entry in list) {
            val json = JSONObject().put("sc", entry.scope).put("k", entry.number).put("at", entry.timestamp)
            val detail = entry.detail
            val result = JSONObject().put("num", detail.number).put("st", detail.status.name)
            val matches = JSONArray()
            for (match in detail.matches) {
                val matchJson = JSONObject().put("k", match.kind.name).put("id", match.recordId).put("n", match.name)
                    .put("t", match.title).put("s", match.stage)
                    .put("r", match.revenue ?: JSONObject.NULL)
                    .put("c", match.currency).put("o", match.owner).put("p", match.partnerId)
                    .put("na", match.nextActivity).put("ln", match.lastNote).put("open", match.open).put("w", match.writeDate)
                    .put("vc", match.viaContact).put("co", match.companyId).put("cn", match.companyName)
                matches.put(matchJson)
            }
            // Each entry nests its result under "r" and the result's matches under "m". A null
            // revenue is written as JSONObject.NULL, so the key stays present.
            array.put(json.put("r", result.put("m", matches)))
        }
        // Rewrites the whole file on every save.
        file.writeFileText(array.toString())
    }

    /**
     * Only FOUND and NOT_FOUND are cached. Unlike setResult, this always replaces the entry for
     * the key and always saves.
     */
    fun storeResult(scope: String, number: String, result: LookupResult) {
        val status = result.status
        if (status != LookupStatus.FOUND && status != LookupStatus.NOT_FOUND) {
            return
        }
        synchronized(third!!) {
            val list = entries()
            val key = PhoneNumbers.normalizeNumber(number)
            list.removeAll { it.scope == scope && it.number == key }
            // The new entry goes to the front, marked fresh, and keeps the caller's raw number in
            // the result.
            list.add(0, RecordCache(scope, key, System.currentTimeMillis(), result.copy(number = number, stale = false)))
            while (list.size > 250) {
                list.removeAt(list.size - 1)
            }
            list.removeAll { System.currentTimeMillis() - it.timestamp > 604800000L }
            saveEntries(list)
        }
    }

    /** Keeps the snapshot and the order of the eight most recent ones. */
    @Synchronized
    @Throws(JSONException::class)
    fun saveSnapshot(snapshot: MenuSnapshot) {
        // Reads the catalog, adds the snapshot, then rebuilds the order with this id last and at
        // most eight ids. For example, the order a to h plus a new i becomes b to i and drops a's
        // snapshot, while saving c again just moves c to the end.
        val json = (fourth as JsonFile).readJsonObject()
        val snaps = json.optJSONObject("snaps") ?: JSONObject()
        snaps.put(snapshot.id, snapshot.toJson())
        val array = json.optJSONArray("order")
        val order = if (array != null) {
            (0 until array.length()).map { array.optString(it) }
        } else {
            emptyList()
        }
        val kept = order.filter { it != snapshot.id }.plus(snapshot.id).takeLast(8)
        // The keys are copied to a list first, so removing snapshots does not change the iterator
        // being walked.
        val keys = snaps.keys().asSequence().toList()
        for (key in keys) {
            if (!kept.contains(key)) {
                snaps.remove(key)
            }
        }
        val text = JSONObject().put("order", JSONArray(kept)).put("snaps", snaps).toString()
        (fourth as JsonFile).writeFileText(text)
    }

    /**
     * Uses the same slot choice as loadState: an existing slot file, or else the default
     * state.json.
     */
    fun saveState(state: CaptureState) {
        synchronized(this) {
            val slot = (second as () -> Int)()
            synchronized(this) {
                val file = if (hasSlot(slot)) slotFile(slot) else third as JsonFile
                file.writeFileText(state.toJson().toString())
            }
        }
    }

    fun sortedEntries(): List<NumberEntry> {
        // Higher scores come first, and equal scores are ordered by value alphabetically.
        return (second as ArrayList<NumberEntry>).sortedWith(compareBy<NumberEntry>({ -it.score }, { it.value }))
    }

    /**
     * The checks run in a fixed order: the local record, the current calendar event, the change
     * check, and only then the provider delete. A missing or already-deleted record returns
     * UnknownEvent without touching the calendar.
     */
    fun deleteEvent(eventId: Long, force: Boolean): DeleteResult {
        val failure = "The calendar did not delete the event."
        val calendar = first as DeviceCalendar
        val store = second as EventRecordStore
        val record = store.find(eventId)?.takeIf { !it.deleted } ?: return UnknownEvent
        val current = try {
            calendar.queryById(eventId)
        } catch (e: Exception) {
            return DeleteFailed(e.message ?: "Calendar error.")
        }
        // An event already gone from the calendar is marked deleted locally, so later calls return
        // UnknownEvent.
        if (current == null) {
            record.deleted = true
            store.save(record)
            return AlreadyDeleted
        }
        // Unless force is set, a title or time edited in the calendar returns the current event
        // instead of deleting it.
        if (!force && eventChanged(record, current)) {
            return ChangedInCalendar
        }
        val deleted = try {
            (calendar.context as Context).contentResolver
                .delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null)
        } catch (e: Exception) {
            return DeleteFailed(e.message ?: failure)
        }
        // A delete count of 0 leaves the record unmarked, so the delete can be tried again.
        if (deleted > 0) {
            record.deleted = true
            store.save(record)
            return Deleted
        }
        return DeleteFailed("The calendar did not delete the event.")
    }

    /**
     * Slot 3 maps to state.c3.json; the file is not checked for existence here.
     */
    fun slotFile(slot: Int): JsonFile {
        return JsonFile(File(first as File, "state.c" + slot + ".json"), HistoryStore.PLAIN_MODE)
    }

    /**
     * The first call creates a card titled with the second slot, clears that title, and adds the
     * card to both the parent layout and the page's card list. Later calls reuse the card.
     */
    fun addToSection(box: LinearLayout) {
        val page = fourth as SettingsPage
        var card = third as SectionCard?
        if (card == null) {
            card = SectionCard(page.host.context, second as String)
            third = card
            second = null
            (first as LinearLayout).addView(card)
            page.cards.add(card)
        }
        card.addRow(box)
    }

    /**
     * Numbers that do not parse are dropped. Own numbers are recorded once per key in the third
     * slot and never collected. A known key keeps its stored value but takes a higher score's
     * source, label and score.
     */
    fun addNumber(raw: String, source: NumberSource, label: String, score: Int) {
        val ownMatches = third as ArrayList<String>
        val entries = second as ArrayList<NumberEntry>
        var number = raw
        if (PhoneNumbers.parseNumber(number) == null) {
            return
        }
        if (OwnNumbers.matches(number, first as ArrayList<String>)) {
            if (ownMatches.none { NumberKeys.key(it) == NumberKeys.key(number) }) {
                ownMatches.add(number)
            }
            return
        }
        val index = entries.indexOfFirst { NumberKeys.key(it.value) == NumberKeys.key(number) }
        if (index >= 0) {
            // A number already collected only takes the higher score.
            if (entries[index].score < score) {
                val value = entries[index].value
                entries[index] = NumberEntry(value, source, label, score)
            }
            return
        }
        val parsed = PhoneNumbers.parseNumber(number)
        if (parsed != null) {
            val national = parsed.national
            // Only a valid number whose national part has ten digits starting with 6 to 9 is
            // reformatted. For example, national 9876543210 is formatted, and 5551234567 is only
            // trimmed. A blank formatting result keeps the raw number.
            if (parsed.indian && national.length == 10) {
                val firstDigit = national[0]
                if (firstDigit in '6'..'9') {
                    val formatted = PhoneNumbers.formatNumber(number)
                    if (!formatted.isBlank()) {
                        number = formatted
                    }
                } else {
                    number = number.trim()
                }
            } else {
                number = number.trim()
            }
        } else {
            number = number.trim()
        }
        entries.add(NumberEntry(number, source, label, score))
    }

    /**
     * A duplicate throws IllegalStateException before the lock is taken. Only the add itself runs
     * under the list's lock.
     */
    fun addFragment(fragment: Fragment) {
        val added = first as ArrayList<Fragment>
        if (added.contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        }
        synchronized(added) {
            added.add(fragment)
        }
    }

    /**
     * Index 0 is always the default state. Slot files follow in name order, which is text order,
     * so state.c10.json comes before state.c2.json. Empty files add null entries.
     */
    @Synchronized
    fun allStates(): ArrayList<CaptureState?> {
        val states = ArrayList<CaptureState?>()
        val current = (third as JsonFile).readJsonObject()
        states.add(parseProfile(if (current.length() <= 0) null else current))
        val files = (first as File).listFiles(FileFilter { it.name.startsWith("state.c") && it.name.endsWith(".json") })
        if (files != null) {
            for (file in files.sortedWith(compareBy<File> { it.name })) {
                val json = JsonFile(file, HistoryStore.PLAIN_MODE).readJsonObject()
                states.add(parseProfile(if (json.length() <= 0) null else json))
            }
        }
        return states
    }

    fun versionName(): String {
        val context = first as Context
        return runCatching {
            // Any lookup failure or missing versionName gives an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }.getOrDefault("")
    }

    /**
     * Does nothing while no form is active.
     */
    fun handleError(entry: CaptureEntry) {
        val bridge = first as CaptureBridge
        val controller = bridge.service
        if (controller.form != null) {
            controller.apply(entry, false)
        }
    }

    /**
     * A non-deleted record with the same opId returns AlreadyCreated without touching the
     * calendar, so retries do not create a second event. A record marked deleted allows the event
     * to be created again.
     */
    fun createEvent(opId: String, draft: EventDraft, allowDuplicate: Boolean): CreateResult {
        val store = second as EventRecordStore
        val existing = synchronized(store) {
            store.all().firstOrNull { it.opId == opId }
        }
        if (existing != null && !existing.deleted) {
            return AlreadyCreated(existing.eventId)
        }
        // Validation runs before any calendar access; all errors come back together.
        val errors = EventDrafts.validate(draft)
        if (errors.isNotEmpty()) {
            return InvalidDraft(errors)
        }
        val spec = EventDrafts.toSpec(draft, (third as () -> ZoneId)())
        if (!allowDuplicate) {
            // Looks for a matching event in the same calendar starting within 15 minutes.
            val from = spec.start - 900000L
            // 900000 ms is 15 minutes. A start at 10:00 searches starts from 9:45 to 10:15
            // inclusive, in the draft's calendar.
            val to = spec.start + 900000L
            var duplicate: CalendarEvent? = null
            try {
                val calendar = first as DeviceCalendar
                duplicate = calendar.queryEvents(
                    "calendar_id=? AND dtstart>=? AND dtstart<=?",
                    arrayOf(draft.calendarId.toString(), from.toString(), to.toString())
                ).firstOrNull { EventDrafts.matches(spec, it) }
            } catch (e: Exception) {
            }
            if (duplicate != null) {
                return DuplicateFound(duplicate)
            }
        }
        val eventId = try {
            (first as DeviceCalendar).insertEvent(spec)
        } catch (e: Exception) {
            return CreateFailed(e.message ?: "The calendar did not accept the event.")
        }
        // The event is read back after insertion. A missing read or a different start returns
        // CreateFailed and stores no record.
        var saved: CalendarEvent? = null
        try {
            saved = (first as DeviceCalendar).queryById(eventId)
        } catch (e: Exception) {
        }
        if (saved != null && saved.start == spec.start) {
            (second as EventRecordStore).save(
                EventRecord(
                    opId, eventId, draft.calendarId, spec.title, spec.start, spec.end, spec.allDay,
                    (fourth as () -> Long)(), false
                )
            )
            return Created(eventId, spec)
        }
        return CreateFailed("The calendar did not keep the event. Check the calendar permission and account.")
    }

    /**
     * Each call resolves all four providers again and returns a new AppServices holding the
     * executor, store, scheduler and guard.
     */
    override fun get(): Any {
        val executor = (first as Provider).get() as Executor
        val store = (second as Provider).get() as EventStore
        val scheduler = (third as InstanceFactory).get() as WorkScheduler
        val guard = (fourth as Provider).get() as SyncGuard
        return AppServices(executor, store, scheduler, guard)
    }

    @Synchronized
    fun deleteSlot(slot: Int): Boolean {
        // Slot 0 and negative slots are never deleted. A file that is already absent counts as
        // success.
        if (slot > 0) {
            val file = File(first as File, "state.c" + slot + ".json")
            if (!file.exists() || file.delete()) {
                return true
            }
        }
        return false
    }

    fun getErrorLog(): CaptureEntry {
        return (first as CaptureBridge).service.entry
    }

    fun listChatFiles(purpose: FolderPurpose): FolderPreview {
        // MediaAccess is initialised with the controller's context before its grants are read.
        MediaAccess.init((first as CaptureBridge).service.context)
        val grants = MediaAccess.folders()
        val grant = grants.folders().firstOrNull { it.kind == purpose }
            ?: return FolderPreview("", emptyList(), false)
        val tree = Uri.parse(grant.uri)
        // Scans from the root document of the granted tree, looking only for images and documents.
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            .toString()
        val cache = MediaAccess.shareLazy.value
        val categories = setOf(FileCategory.IMAGE, FileCategory.DOCUMENT)
        val result = FolderScanner.scanFolders(cache, documentUri, grant.label, ScanOptions(categories, 500))
        if (result.failed) {
            // A failed scan returns its first error message, or an empty one.
            return FolderPreview(result.errors.firstOrNull() ?: "", emptyList(), false)
        }
        return FolderPreview("", result.files, true)
    }

    fun findActive(who: String): Fragment? {
        // A key that is present but null is treated the same as a missing one.
        val stateManager = (second as HashMap<String, FragmentStateManager?>)[who]
        if (stateManager != null) {
            return stateManager.fragment
        }
        return null
    }

    /**
     * Checks each active fragment and then searches its child fragment store, so nested fragments
     * are found at any depth.
     */
    fun findByWho(who: String): Fragment? {
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                var fragment: Fragment? = stateManager.fragment
                if (who != stateManager.who) {
                    fragment = stateManager.childStore.findByWho(who)
                }
                if (fragment != null) {
                    return fragment
                }
            }
        }
        return null
    }

    fun shouldConfirm(): Boolean {
        val controller = (first as CaptureBridge).service
        val confirm = controller.confirm
        val queue = controller.accountRef
        // Confirmation needs both a non-empty queue and confirm enabled; a null queue counts as
        // empty.
        if ((queue?.count() ?: 0) > 0) {
            if (confirm.enabled) {
                return true
            }
        }
        return false
    }

    fun getRecordKind(): RecordKind? {
        // Maps the form's model name to a record kind; any other model gives null.
        return when ((first as CaptureBridge).service.chatInfo.model) {
            "res.partner" -> RecordKind.PARTNER
            "hr.applicant" -> RecordKind.APPLICANT
            "project.task" -> RecordKind.TASK
            "crm.lead" -> RecordKind.LEAD
            "helpdesk.ticket" -> RecordKind.TICKET
            else -> null
        }
    }

    /** A cached result while fresh; with [allowStale] a week-old one marked stale. */
    fun cachedResult(scope: String, number: String, allowStale: Boolean): LookupResult? {
        synchronized(third!!) {
            val key = PhoneNumbers.normalizeNumber(number)
            val cached = entries().firstOrNull { it.scope == scope && it.number == key } ?: return null
            val age = System.currentTimeMillis() - cached.timestamp
            val detail = cached.detail
            var result: LookupResult? = null
            // A FOUND result stays fresh for 600000 ms, which is 10 minutes; any other status for
            // 120000 ms, which is 2 minutes. For example, a NOT_FOUND entry five minutes old gives
            // null, or with allowStale a copy marked stale.
            if (age <= (if (detail.status == LookupStatus.FOUND) 600000L else 120000L)) {
                result = detail
            } else if (allowStale && age <= 604800000L) {
                result = detail.copy(stale = true)
            }
            return result
        }
    }

    /**
     * Wrappers are matched by identity and found by a linear scan. New wrappers are appended and
     * never removed here.
     */
    fun wrapperFor(mode: CompatActionMode): ModeWrapper {
        val wrappers = third as ArrayList<ModeWrapper?>
        val size = wrappers.size
        for (index in 0 until size) {
            val wrapper = wrappers[index]
            if (wrapper != null && wrapper.wrapped === mode) {
                return wrapper
            }
        }
        val wrapper = ModeWrapper(second as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    fun activeStateManagers(): ArrayList<FragmentStateManager> {
        val list = ArrayList<FragmentStateManager>()
        // Keys that deactivate set to null are skipped.
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager)
            }
        }
        return list
    }

    /**
     * Unlike activeStateManagers, this adds null for every cleared key, so its size always equals
     * the map's size.
     */
    fun activeFragments(): ArrayList<Fragment?> {
        val list = ArrayList<Fragment?>()
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager.fragment)
                continue
            }
            list.add(null)
        }
        return list
    }

    fun addedFragments(): List<Fragment> {
        val added = first as ArrayList<Fragment>
        // The empty case returns early without taking the lock. Otherwise a copy made under the
        // lock is returned, so callers can iterate it freely.
        if (added.isEmpty()) {
            return Collections.emptyList()
        }
        synchronized(added) {
            return ArrayList(added)
        }
    }

    fun playServicesAvailable(): Boolean {
        return runCatching {
            // True only when the check returns 0; an exception gives false.
            GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(first as Context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0
        }.getOrDefault(false)
    }

    @Synchronized
    fun hasSlot(slot: Int): Boolean {
        // The same slot rule as slotFile and deleteSlot: a slot must be above zero and its file
        // must exist.
        return slot > 0 && File(first as File, "state.c" + slot + ".json").exists()
    }

    /** The lookup cache, read from disk on first use. */
    fun entries(): MutableList<RecordCache> {
        // Checks first without the lock, then again under the third slot's lock, so the file is
        // read at most once.
        val cached = fourth as MutableList<RecordCache>?
        if (cached != null) {
            return cached
        }
        synchronized(third!!) {
            var loaded = fourth as MutableList<RecordCache>?
            if (loaded == null) {
                val array = (first as JsonFile).readJsonArray()
                val list = ArrayList<RecordCache>()
                for (index in 0 until array.length()) {
                    // An entry that fails to parse is skipped and vanishes from disk at the next
                    // save.
                    val entry = runCatching {
                        val json = array.getJSONObject(index)
                        RecordCache(
                            json.getString("sc"),
                            json.getString("k"),
                            json.getLong("at"),
                            CallsSupport.parseResult(json.getJSONObject("r"))
                        )
                    }.getOrNull()
                    if (entry != null) {
                        list.add(entry)
                    }
                }
                loaded = list.toMutableList()
                // The loaded list is shared through the fourth slot, so callers must change it
                // only while holding the third slot's lock.
                fourth = loaded
            }
            return loaded
        }
    }

    // The calendar role under the names the calendar check (SuspendAction 3) uses.
    fun insert(opId: String, draft: EventDraft, allowDuplicate: Boolean): CreateResult = createEvent(opId, draft, allowDuplicate)

    fun delete(eventId: Long, force: Boolean): DeleteResult = deleteEvent(eventId, force)

    /** The device calendar ([first]). */
    val provider: Any? get() = first
}

// The calendar helpers under the names the calendar role calls them by.
private fun EventDrafts.validate(draft: EventDraft): List<String> = validateEvent(draft)

private fun EventDrafts.toSpec(draft: EventDraft, zone: ZoneId): EventData = buildEventData(draft, zone)

private fun EventDrafts.matches(spec: EventData, event: CalendarEvent): Boolean = isSameEvent(spec, event)

private val EventData.start: Long get() = startMillis

private val EventData.end: Long get() = endMillis

/** The lookup cache's stored result, read back with the keys saveEntries writes. */
private fun CallsSupport.parseResult(json: JSONObject): LookupResult = parseRecordBatch(json)
