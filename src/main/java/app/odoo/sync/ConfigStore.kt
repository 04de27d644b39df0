/*
 * Persists either the caller-context settings (settings.json) or the dashboard state (state.json)
 * as JSON in one directory, with a separate file per account index, for example settings.c3.json.
 * Each read works out the current file name from indexSource and indexFilter and returns the
 * cached value if it was loaded under that same name; otherwise it parses the account file or,
 * when that file is missing, the primary file. Updates transform the loaded value, write it to the
 * account's file, refresh the cache and call every listener, ignoring listener exceptions. The
 * cache fields and the file work are guarded by the instance monitor.
 */
package app.odoo.sync

import app.filter.DashState
import app.filter.ServiceFactory
import app.ui.MappingFunction
import outbox.HistoryStore
import app.ui.PayloadHolder
import app.util.SearchParamsParser
import app.util.SettingsParser
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * File-backed JSON store for the settings or the state of the active account,
 * with a cache and a live listener list.
 */
class ConfigStore {

    /**
     * 0 means this store holds settings and 1 means it holds state; every method branches on it.
     */
    private val kind: Int
    private val dir: File
    /**
     * Supplies the active account index, which must be a Number; it is read again on every
     * file-name lookup.
     */
    private val indexSource: Function0<*>
    /**
     * Takes an account index and must return a Boolean saying whether that account may keep its
     * own file.
     */
    private val indexFilter: Function1<Int, *>
    /**
     * Holder for the primary file, which serves account 0, accounts the filter rejects, and
     * account files that do not exist yet.
     */
    private val file: PayloadHolder
    /**
     * Holds functions taking a ContextSettings when kind is 0 and no-argument functions when kind
     * is 1. The copy-on-write list lets listeners be added while a notification loop runs.
     */
    private val listeners: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList<Any>()

    // cached value for the current account — guarded by `this`
    @Volatile
    private var cachedValue: Any? = null
    /**
     * Name of the file that produced cachedValue, so a change of account causes a reload.
     */
    private var cachedFileName: String? = null

    /**
     * Builds a state store backed by state.json.
     */
    constructor(dir: File, indexSource: ServiceFactory, indexFilter: (Int) -> Any?) {
        this.dir = dir
        kind = 1
        this.indexSource = indexSource
        this.indexFilter = indexFilter
        file = PayloadHolder(File(dir, "state.json"), HistoryStore.PLAIN_MODE)
    }

    /**
     * Builds a settings store backed by settings.json.
     */
    constructor(dir: File, indexSource: () -> Any?, indexFilter: (Int) -> Any?) {
        this.dir = dir
        kind = 0
        this.indexSource = indexSource
        this.indexFilter = indexFilter
        file = PayloadHolder(File(dir, "settings.json"), HistoryStore.PLAIN_MODE)
    }

    /**
     * Returns the shared primary holder when the name is the primary one, and otherwise a new
     * holder for the account file on each call.
     */
    fun currentFile(): PayloadHolder {
        when (kind) {
            0 -> return if (currentFileName() == "settings.json") {
                file
            } else PayloadHolder(File(dir, currentFileName()), HistoryStore.PLAIN_MODE)
            else -> return if (currentFileName() == "state.json") {
                file
            } else PayloadHolder(File(dir, currentFileName()), HistoryStore.PLAIN_MODE)
        }
    }

    /**
     * With index 3 accepted by the filter, this gives settings.c3.json or state.c3.json. With
     * index 0, or any index the filter rejects, it gives the primary name.
     */
    fun currentFileName(): String {
        when (kind) {
            0 -> {
                val index: Int = (indexSource.invoke() as Number).toInt()
                return if (index > 0 && indexFilter.invoke(index) as Boolean) {
                    if (index > 0) "settings.c$index.json"
                    else "settings" + ".json"
                } else "settings.json"
            }
            else -> {
                val index: Int = (indexSource.invoke() as Number).toInt()
                return if (index > 0 && indexFilter.invoke(index) as Boolean) {
                    if (index > 0) "state.c$index.json" else "state" + ".json"
                } else "state.json"
            }
        }
    }

    /** Delete the primary file and every account's settings file, and drop the cache. */
    fun clear() {
        synchronized(this) {
            file.deleteFile()
            // FileNameFilter(1) matches names such as settings.c2.json, so the loop deletes
            // account settings files.
            val files: Array<File>? = dir.listFiles(FileNameFilter(1))
            if (files != null) {
                var i = 0
                while (i < files.size) {
                    files[i].delete()
                    i += 1
                }
            }
            // Clearing both fields makes the next load read from disk.
            cachedValue = null
            cachedFileName = null
        }
    }

    /** Delete account-scoped files whose account index the index filter no longer accepts. */
    fun pruneFiles() {
        when (kind) {
            0 -> {
                synchronized(this) {
                    val list: Array<File>? = dir.listFiles(FileNameFilter(0))
                    if (list != null) {
                        var i = 0
                        while (i < list.size) {
                            val f: File = list[i]
                            val fn: String = f.name
                            // Takes the first run of digits in the name, so settings.c12.json
                            // gives 12. A name with no digits is kept.
                            val idx = Regex("\\d+").find(fn)?.value?.toIntOrNull()
                            // Deletes the file only when the filter now rejects that account
                            // index.
                            if (idx != null && !(indexFilter.invoke(idx) as Boolean)) {
                                f.delete()
                            }
                            i += 1
                        }
                    }
                }
            }
            else -> {
                synchronized(this) {
                    val list: Array<File>? = dir.listFiles(FileNameFilter(2))
                    if (list != null) {
                        var i = 0
                        while (i < list.size) {
                            val f: File = list[i]
                            val fn: String = f.name
                            val idx = Regex("\\d+").find(fn)?.value?.toIntOrNull()
                            if (idx != null && !(indexFilter.invoke(idx) as Boolean)) {
                                f.delete()
                            }
                            i += 1
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun loadContextSettings(): ContextSettings {
        // The cache is used only when the same file name produced it.
        val fileName: String = currentFileName()
        val cached: ContextSettings? = cachedValue as ContextSettings?
        if (cached != null && cachedFileName == fileName) return cached
        val backing: PayloadHolder = currentFile()
        val zoneFile: PayloadHolder? =
            if (fileName == "settings.json" || File(dir, fileName).exists()) backing
            else null
        val zoneFile0: PayloadHolder = zoneFile ?: file
        val empty: JSONObject? = null
        val json: JSONObject = zoneFile0.readJsonObject()
        val value: ContextSettings = SettingsParser.parseSettings(
            if (json.length() > 0) json
            else empty
        )
        // The parsed value is cached under the resolved name even when it was read from the
        // primary file.
        cachedValue = value
        cachedFileName = fileName
        return value
    }

    @Synchronized
    fun loadState(): DashState {
        val fileName: String = currentFileName()
        val cached: DashState? = cachedValue as DashState?
        if (cached != null && cachedFileName == fileName) return cached
        val backing: PayloadHolder = currentFile()
        val zoneFile: PayloadHolder? =
            if (fileName == "state.json" || File(dir, fileName).exists()) backing
            else null
        val zoneFile0: PayloadHolder = zoneFile ?: file
        val empty: JSONObject? = null
        val json: JSONObject = zoneFile0.readJsonObject()
        val value: DashState = SearchParamsParser.parseSearchParams(
            if (json.length() > 0) json
            else empty
        )
        cachedValue = value
        cachedFileName = fileName
        return value
    }

    /** Re-reads the stored value ([notifyListeners]). */
    fun refresh() = notifyListeners()

    /** Invalidate the cache, reload and notify the listeners
     * (for settings only when the value changed). */
    fun notifyListeners() {
        when (kind) {
            0 -> {
                val prev: ContextSettings?
                synchronized(this) {
                    // The previous value is taken before the cache is cleared, so the new value
                    // can be compared with it.
                    prev = cachedValue as ContextSettings?
                }
                synchronized(this) {
                    cachedValue = null
                    cachedFileName = null
                }
                // Reloads from disk under the monitor, which loadContextSettings takes.
                val value = loadContextSettings()
                // Data-class equality means listeners run only when some field differs, or when
                // nothing was cached before.
                if (prev == null || prev != value) {
                    val it0: MutableIterator<Any> = listeners.iterator()
                    while (it0.hasNext()) {
                        val listener = it0.next() as Function1<ContextSettings, *>
                        // A listener that throws does not stop the others.
                        runCatching { listener.invoke(value) }
                    }
                }
            }
            else -> {
                synchronized(this) {
                    cachedValue = null
                    cachedFileName = null
                }
                // State listeners are called without reloading and without any check for change.
                val it0: MutableIterator<Any> = listeners.iterator()
                while (it0.hasNext()) {
                    val listener = it0.next() as Function0<*>
                    runCatching { listener.invoke() }
                }
            }
        }
    }

    /** Apply [transform] to the current settings for the ACTIVE
     * account, persist, notify. First use materialises the account's
     * file from the primary file. */
    @Synchronized
    fun updateSettings(transform: (ContextSettings) -> ContextSettings): ContextSettings {
        val next: ContextSettings =
            transform.invoke(this.loadContextSettings()).normalized()
        // For an account whose file is missing, this write creates it from the value that was
        // loaded from the primary file.
        currentFile().writeFileText(next.toJson().toString())
        cachedValue = next
        cachedFileName = currentFileName()
        // Listeners run while the monitor is held. Calls back into this store re-enter the same
        // lock.
        val it0: MutableIterator<Any> = listeners.iterator()
        while (it0.hasNext()) {
            val listener = it0.next() as Function1<ContextSettings, *>
            runCatching { listener.invoke(next) }
        }
        return next
    }

    /** [updateState] with a transform taking and giving the state untyped. */
    fun post(transform: (Any?) -> Any?): DashState = updateState { transform(it) as DashState }

    /** Apply [transform] to the current state, persist, notify. */
    @Synchronized
    fun updateState(transform: (DashState) -> DashState): DashState {
        val next: DashState =
            transform.invoke(this.loadState())
        // State is written unnormalised, exactly as the transform returned it.
        currentFile().writeFileText(next.toJson().toString())
        cachedValue = next
        cachedFileName = currentFileName()
        val it0: MutableIterator<Any> = listeners.iterator()
        while (it0.hasNext()) {
            val listener = it0.next() as Function0<*>
            runCatching { listener.invoke() }
        }
        return next
    }
    /**
     * Same as loadContextSettings, so it returns the cached value when there is one.
     */
    fun current(): ContextSettings = loadContextSettings()
}
