/*
 * Holds the app's settings behind a lazily created PlanCache over the "wpf_settings" preference
 * store, and checks attachments against the stored limits. Every read goes through getStore, which
 * creates the store from AppContextHolder's context if init has not run. updateSettings and
 * clearSettings both lock the cache, write or remove the "settings_v1" key, reset the cached value
 * and pass the result to each registered listener, swallowing listener failures.
 */
package app.form

import android.content.Context
import app.util.AppContextHolder

internal object AppSettings {
    @Volatile
    private var store: PlanCache? = null
    @Volatile
    var backend: Any? = null

    /**
     * Not held here: each read calls loadSettings on the store again.
     */
    val settings: SettingsData
        get() = getStore().loadSettings()

    /** The same object and [settings], as Java-style callers name them. */
    val instance: AppSettings get() = this

    @JvmName("currentSettings")
    fun getSettings(): SettingsData = settings

    fun validateAttachment(
        fileName: String?,
        mimeType: String?,
        sizeBytes: Long,
        allowAudio: Boolean,
    ): String? {
        val name = if (fileName.isNullOrBlank()) "file" else fileName
        val mime = mimeType ?: ""
        val bytes = sizeBytes
        val limits = settings.limits
        // The hard cap is checked first, at 25 × 1,048,576 bytes, so a maxMb above 25 never raises
        // the limit: a 30 MB file reports 25 MB even when maxMb is 40.
        if (bytes > 26214400L) {
            return name + ": larger than " + 25 + " MB."
        }
        // Example: maxMb 5 allows up to 5,242,880 bytes, so a 6,000,000-byte file returns "name:
        // larger than 5 MB."
        if (bytes > limits.maxMb.toLong() * 1048576L) {
            return name + ": larger than " + limits.maxMb + " MB."
        }
        // A name without a dot gives an empty extension; case is ignored, so "Run.EXE" is blocked.
        val ext = name.substringAfterLast('.', "")
            .lowercase()
        if (ext in MimeTypes.BLOCKED_EXTENSIONS ||
            ext in limits.extraBlockedExt.map { it.lowercase() }
        ) {
            return name + ": file type ." + ext + " is not allowed."
        }
        val effectiveMime = MimeTypes.resolveMimeType(name, mime)
        if (!allowAudio || !effectiveMime.startsWith("audio/")) {
            val allowed = limits.allowedMime.map { it.lowercase() }
            if (allowed.isNotEmpty() && !allowed.any { pattern ->
                    if (pattern.endsWith("/*")) {
                        effectiveMime.startsWith(pattern.dropLast(1))
                    } else {
                        effectiveMime == pattern
                    }
                }
            ) {
                return name + ": type " + (effectiveMime.takeIf { it.isNotEmpty() } ?: "unknown") + " is not allowed."
            }
        }
        // null means accepted; every refusal is returned as a message naming the file.
        return null
    }

    fun init(ctx: Context) {
        if (store != null) return
        synchronized(this) {
            if (store == null) {
                store = PlanCache(PrefStore(ctx, "wpf_settings"))
            }
        }
    }

    fun clearSettings() {
        val cache = getStore()
        // This is the same lock updateSettings takes, so a clear and an update never interleave.
        synchronized(cache) {
            (cache.store as PrefStore).removeKey("settings_v1")
            cache.cached = null
            val current = cache.loadSettings()
            for (listener in cache.listeners) {
                runCatching { listener(current) }
            }
        }
    }

    /** The settings' preference store. */
    fun prefs(): PrefStore = getStore().store as PrefStore

    /** [updateSettings] under the name ActionDispatcher 26 (the side rail hidden) calls. */
    fun update(transform: Function1<Any?, Any?>) = updateSettings(transform)

    // Applies the change, validates and stores the result, then notifies the listeners.
    fun updateSettings(transform: Function1<Any?, Any?>): Triple<Boolean, List<String>, SettingsData> {
        val cache = getStore()
        synchronized(cache) {
            val current = cache.loadSettings()
            // A transform that throws, or returns something that is not SettingsData so the cast
            // fails, leaves the stored settings untouched and reports failure.
            val changed = try {
                transform(current) as SettingsData
            } catch (e: Exception) {
                return Triple(false, listOf("Could not apply the change: " + e.message), current)
            }
            // Validation problems also return the unchanged current settings; only sanitized data
            // is written and cached.
            val problems = SettingsCodec.validate(changed)
            if (problems.isNotEmpty()) {
                return Triple(false, problems, current)
            }
            val normalized = SettingsCodec.sanitize(changed)
            val json = SettingsCodec.toJson(normalized, false).toString()
            (cache.store as PrefStore).putString("settings_v1", json)
            cache.cached = normalized
            // runCatching keeps one failing listener from stopping the others or the save.
            for (listener in cache.listeners) {
                runCatching { listener(normalized) }
            }
            return Triple(true, emptyList<String>(), normalized)
        }
    }

    fun getStore(): PlanCache {
        val s = store
        if (s != null) return s
        // A missing context or a failing init is swallowed here, so the next line throws the
        // clearer message.
        runCatching {
            init(AppContextHolder.context ?: error("AppContext not initialised"))
        }
        return store ?: error("AppSettings.init(context) has not been called")
    }

    /** Whether the first-run tour (setup) has been finished. */
    val setupDone: Boolean get() = settings.tourDone

    /** Whether records of this type may be created. */
    fun canCreate(typeId: String): Boolean = settings.allows(typeId)

    /** The shared navigation store (recent and favourite records), made on first use by AppNavigator. */
    @Volatile
    var tracker: app.dispatch.OdooSyncHelper? = null

    /** The object itself: the compiled store constructors take it as AppSettings(). */
    operator fun invoke(): AppSettings = this

    /** This object and its [settings] as the save review calls them (AppSettings.INSTANCE.settings()). */
    val INSTANCE: AppSettings get() = this
    fun settings(): SettingsData = settings
}
