/*
 * Keeps the call settings as JSON in a file under the cache directory and holds the parsed value
 * in memory. getSettings, read and a all return the cached value once it exists; otherwise they
 * parse the file or fall back to defaults. saveSettings applies a transform to the current value,
 * writes every field and replaces the cache. With the no-argument constructor the store is not a
 * PayloadHolder, so reads give defaults and saves only update the cache.
 */
package app.settings

import app.calls.CallSettings
import app.ui.PayloadHolder
import outbox.HistoryStore
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

class CallSettingsStore {
    private val store: Any

    constructor() { this.store = CopyOnWriteArraySet<Any?>() }

    constructor(cacheDir: File) {
        this.store = PayloadHolder(File(cacheDir, "call_settings.json"), HistoryStore.PLAIN_MODE)
    }

    /**
     * Volatile so that a value cached by one thread is seen by others; once it is set, this
     * instance does not read the file again.
     */
    @Volatile
    private var cachedSettings: CallSettings? = null

    /** The current settings, as the home screen reads them. */
    fun read(): CallSettings = getSettings()

    /** The current settings, as the calls' lazy supplier reads them. */
    fun a(): CallSettings = getSettings()

    fun getSettings(): CallSettings {
        cachedSettings?.let { return it }

        // A missing file and an empty JSON object both lead to the defaults branch.
        val json = (store as? PayloadHolder)?.readJsonObject()?.takeIf { it.length() > 0 }
        // Minutes count from midnight, so 1320 and 480 are 22:00 and 08:00; stored minutes are
        // clamped to 0..1439, so 1500 becomes 1439. A sim mode other than all or selected becomes
        // all, blank sim accounts are dropped, and hd and hc are read unclamped.
        val settings = if (json == null) CallSettings(
            enabled = false,
            duringCallPopup = true,
            afterCallSheet = true,
            onlyKnownNumbers = true,
            quietHoursOn = false,
            quietFromMinute = 1320,
            quietToMinute = 480,
            askNewCustomer = true,
            showCompany = true,
            showStage = true,
            showOwner = true,
            showNextActivity = true,
            simMode = "all",
            simAccounts = emptyList(),
            matchContacts = false,
            simAsked = false,
        ) else CallSettings(
            enabled = json.optBoolean("on", false),
            duringCallPopup = json.optBoolean("during", true),
            afterCallSheet = json.optBoolean("after", true),
            onlyKnownNumbers = json.optBoolean("known", true),
            quietHoursOn = json.optBoolean("qon", false),
            quietFromMinute = json.optInt("qfrom", 1320).coerceIn(0, 1439),
            quietToMinute = json.optInt("qto", 480).coerceIn(0, 1439),
            askNewCustomer = json.optBoolean("ask", true),
            showCompany = json.optBoolean("co", true),
            showStage = json.optBoolean("st", true),
            showOwner = json.optBoolean("ow", true),
            showNextActivity = json.optBoolean("na", true),
            simMode = json.optString("sim", "all").let { if (it == "all" || it == "selected") it else "all" },
            simAccounts = json.optJSONArray("simacc")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }
                ?.filter { !it.isBlank() }
                ?: emptyList(),
            matchContacts = json.optBoolean("mc", false),
            simAsked = json.optBoolean("sa", false),
            historyDays = json.optInt("hd", 90),
            historyCount = json.optInt("hc", 25),
        )
        cachedSettings = settings
        return settings
    }

    fun saveSettings(transform: (CallSettings) -> CallSettings) {
        // The transform receives the current settings, defaults included, and its whole result is
        // written, so every key is stored on each save.
        val settings = transform(getSettings())
        (store as? PayloadHolder)?.writeFileText(JSONObject()
            .put("on", settings.enabled)
            .put("during", settings.duringCallPopup)
            .put("after", settings.afterCallSheet)
            .put("known", settings.onlyKnownNumbers)
            .put("qon", settings.quietHoursOn)
            .put("qfrom", settings.quietFromMinute)
            .put("qto", settings.quietToMinute)
            .put("ask", settings.askNewCustomer)
            .put("co", settings.showCompany)
            .put("st", settings.showStage)
            .put("ow", settings.showOwner)
            .put("na", settings.showNextActivity)
            .put("sim", settings.simMode)
            .put("simacc", JSONArray(settings.simAccounts))
            .put("mc", settings.matchContacts)
            .put("sa", settings.simAsked)
            .put("hd", settings.historyDays)
            .put("hc", settings.historyCount)
            .toString())
        // The cache is set after the write call, so the next read returns this value without
        // parsing the file.
        cachedSettings = settings
    }
}
