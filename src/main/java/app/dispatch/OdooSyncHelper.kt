@file:Suppress("UNCHECKED_CAST")

package app.dispatch

import android.content.Context
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.actions.SaveOutcome
import app.actions.SaveStatus
import app.capture.model.ApiException
import app.capture.model.AuthMode
import app.capture.model.SessionManager as ClientHolder
import app.capture.model.ConnectionConfig
import app.capture.model.OdooErrors as ErrorTexts
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.capture.model.CapturePlan as SaveRequest
import app.capture.model.SaveSteps
import app.form.FieldSpec
import storage.StoreCallbacks as MainState
import app.nav.NavEntries
import app.nav.NavEntry
import app.odoo.sync2.OdooAdapter as PrefsStore
import app.rules.CallingDefaults
import app.rules.Company
import app.rules.SmartPrefs.Companion as ConfigDefaults
import app.rules.ContactReviewer
import app.rules.FieldInfo
import app.rules.Notice
import app.rules.PhoneParser
import app.rules.ResolvedFollowUp
import app.rules.ResolvedTags
import app.rules.RuleCapture
import app.rules.RuleRef
import app.rules.SmartPrefs
import app.rules.SmartRules
import app.rules.SmartRule
import app.rules.Validated
import app.rules.TagItem
import app.odoo.sync.AgendaItem
import app.form.PrefStore as SecurePrefs
import app.form.AppSettings as StoreEvents
import outbox.HistoryStore as CipherBox
import outbox.ErrorClassifier
import outbox.ErrorKind as RetryAction
import app.ui.FormScreen
import app.util.DateParser
import app.util.SmartPrefsFactory
import com.synoria.capture.service.OverlayService
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared implementation behind several callbacks and stores; [kind] tells which
 * role an instance plays and [target] holds the object it works on.
 */
class OdooSyncHelper {

    val kind: Int
    var target: Any? = null

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    internal constructor(store: SecurePrefs, state: MainState, events: StoreEvents) {
        kind = 26
        target = store
    }

    /** The saved connection's store (the private connection preferences). */
    constructor(context: Context) : this(26, SecurePrefs(context, 2))

    /** The transport's event store factory, over the schema of the database in [holder]'s context. */
    constructor(holder: b.a_2) : this(27, PrefsStore(holder))

    val store: Any? get() = target

    /** The saved connection under the name the Odoo health reading uses; null when none is saved. */
    fun activeProfile(): ConnectionConfig? = loadSession()

    companion object {
        /** Calling defaults from the saved prefs, falling back to the company's country (cached for a day). */
        @JvmStatic
        fun buildCompanyInfo(helper: OdooSyncHelper, form: FormScreen?, locale: Locale, flags: Int): CallingDefaults {
            val now = System.currentTimeMillis()
            val callingCode = helper.loadPrefs().callingCode
            // 86400000 ms is 24 hours; an older saved country is ignored here and fetched again.
            var company = helper.loadCachedCountry(now, 86400000L)
            // Only asks Odoo when nothing usable is cached, no calling code is saved and a form is
            // given; a saved calling code always wins over the company's country.
            if (company == null && callingCode.length == 0 && form != null) {
                try {
                    company = fetchCompanyInfo(ClientHolder.instance.client(), now)
                    if (company != null) {
                        helper.saveCountry(company)
                    } else {
                        company = null
                    }
                } catch (e: Exception) {
                    // On a failed fetch, a cached country of any age is better than none, so the
                    // one-day limit is lifted by passing Long.MAX_VALUE.
                    company = helper.loadCachedCountry(now, Long.MAX_VALUE)
                }
            }
            return PhoneParser.resolve(callingCode, company?.code, company?.countryName, company?.currency, locale)
        }

        @JvmStatic
        fun errorMessage(e: Exception): String {
            if (e is ApiException) {
                // Odoo errors show only their own message, empty when it has none; other
                // exceptions fall back to the class name.
                return e.message ?: ""
            }
            return e.message ?: e.javaClass.simpleName
        }

        @JvmStatic
        fun addIssue(issues: ArrayList<Notice>, rule: RuleRef?, message: String) {
            issues.add(Notice(rule?.id ?: "", rule?.name ?: "", message))
        }

        /** Reads the user's company with its country calling code and currency. */
        @JvmStatic
        @Throws(IOException::class)
        fun fetchCompanyInfo(client: OdooClient, at: Long): Company? {
            // A uid of 0 or less means the client has not logged in yet, so it authenticates
            // before reading.
            val uid = if (client.uid > 0) {
                client.uid
            } else {
                client.authenticate()
                client.uid
            }
            // Null when the user, its company or the company record cannot be read; a missing
            // country only leaves the code and name empty.
            val user = client.read("res.users", listOf(uid), listOf("company_id")).optJSONObject(0) ?: return null
            val companyRef = user.optJSONArray("company_id") ?: return null
            val companyId = companyRef.optInt(0)
            val company = client.read("res.company", listOf(companyId), listOf("name", "country_id", "currency_id"))
                .optJSONObject(0) ?: return null
            val currency = company.optJSONArray("currency_id")?.optString(1) ?: ""
            val countryId = company.optJSONArray("country_id")?.optInt(0)
            val country = if (countryId != null) {
                client.read("res.country", listOf(countryId), listOf("name", "phone_code", "code")).optJSONObject(0)
            } else {
                null
            }
            val callingCode: String
            val countryName: String
            if (country != null) {
                // Digits only, without leading zeros.
                callingCode = country.opt("phone_code")?.toString()?.filter { it.isDigit() }?.trimStart('0') ?: ""
                countryName = country.optString("name")
            } else {
                callingCode = ""
                countryName = ""
            }
            return Company(companyId, at, company.optString("name"), callingCode, countryName, currency)
        }

        /** Returns the problems found in the rules, or saves them and returns an empty list. */
        @JvmStatic
        fun parseRules(helper: OdooSyncHelper, rules: List<*>): List<*> {
            // The rules go through a JSON round trip so that the validated, rebuilt rules are
            // saved instead of the list that was passed in.
            val checked = SmartRules.validate(SmartRules.toJson(rules))
            val problems = checked.problems
            // Nothing is saved while any problem is found.
            if (problems.isNotEmpty()) {
                return problems
            }
            (helper.target as PrefsStore).put("rules", SmartRules.toJson(checked.rules).toString())
            return emptyList<Any>()
        }
    }

    fun loadCachedCountry(now: Long, maxAge: Long): Company? {
        val saved: JSONObject
        try {
            val json = (target as PrefsStore).prefs.getString("country", null) ?: return null
            saved = JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        val at = saved.optLong("at", 0L)
        // A saved entry without "at" reads as 0, so it only passes when maxAge is large enough, as
        // with Long.MAX_VALUE.
        if (now - at <= maxAge) {
            return Company(
                saved.optInt("companyId"),
                at,
                saved.optString("name"),
                saved.optString("code"),
                saved.optString("countryName"),
                saved.optString("currency"),
            )
        }
        return null
    }

    fun loadSession(): ConnectionConfig? {
        val json = (target as SecurePrefs).prefs.getString("config", null)
        if (json != null && !json.isBlank()) {
            try {
                val saved = JSONObject(json)
                val idsArray = saved.optJSONArray("companyIds")
                val companyIds = if (idsArray != null) {
                    (0 until idsArray.length()).map { idsArray.optInt(it) }
                } else {
                    emptyList()
                }
                // Missing mode means SESSION; an unknown name makes valueOf throw, and the config
                // then reads as null.
                val mode = AuthMode.valueOf(saved.optString("mode", "SESSION"))
                return ConnectionConfig(
                    mode,
                    saved.optString("baseUrl"),
                    saved.optString("db"),
                    saved.optString("login"),
                    saved.optString("userName"),
                    saved.optInt("pinnedUid"),
                    saved.optString("pinnedDb"),
                    saved.optString("lang"),
                    saved.optString("tz"),
                    companyIds,
                    saved.optInt("currentCompanyId"),
                    saved.optString("serverVersion"),
                    saved.optLong("connectedAt"),
                    saved.optBoolean("sessionLost"),
                )
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    fun loadCookie(): String {
        val encrypted = (target as SecurePrefs).prefs.getString("cookieEnc", null)
        val cookie = if (encrypted != null) CipherBox.decrypt(encrypted) else null
        // Empty when no cookie is stored.
        return cookie ?: ""
    }

    /** Entries of a saved navigation list; lists saved for another connection read as empty. */
    fun readNavList(key: String): List<NavEntry> {
        val stored = (target as SecurePrefs).readString(key)
        if (stored != null) {
            try {
                val saved = JSONObject(CipherBox.decrypt(stored))
                // A list counts only when it was tagged with the current connection and that tag
                // is not empty; a decrypt or parse failure reads as an empty list.
                if (saved.optString("conn") == NavEntries.connectionTag() && NavEntries.connectionTag().length != 0) {
                    val items = saved.optJSONArray("items")
                    if (items != null) {
                        val entries = ArrayList<NavEntry>()
                        for (index in 0 until items.length()) {
                            val item = items.getJSONObject(index)
                            val model = item.optString("m")
                            val recordId = item.optInt("i")
                            val title = item.optString("t")
                            val subtitle = item.optString("s")
                            val label = item.optString("l")
                            val entry = NavEntries.create(recordId, item.optLong("a"), model, title, subtitle, label)
                            // Entries that NavEntries.create rejects are skipped, not reported.
                            if (entry != null) {
                                entries.add(entry)
                            }
                        }
                        return entries
                    }
                }
            } catch (e: Exception) {
            }
        }
        return emptyList()
    }

    fun loadPrefs(): SmartPrefs {
        val saved: JSONObject
        try {
            // Missing or unreadable prefs give defaults rather than an error.
            val json = (target as PrefsStore).prefs.getString("prefs", null) ?: return SmartPrefs()
            saved = JSONObject(json)
        } catch (e: Exception) {
            return SmartPrefs()
        }
        val checks = saved.optJSONObject("checks")
        // Absent keys stay null so the defaults in SmartPrefs apply; a present key defaults to
        // true if it is not a Boolean.
        val quality = if (saved.has("quality")) saved.optBoolean("quality", true) else null
        val checkMap: Map<String, Boolean>? = if (checks != null) {
            // Only known check keys are kept; unknown keys in the saved JSON are ignored.
            ConfigDefaults.checkKeys.filter { checks.has(it) }.associateWith { checks.optBoolean(it, true) }
        } else {
            null
        }
        return SmartPrefsFactory.create(
            quality,
            checkMap,
            saved.optString("callingCode", ""),
            if (saved.has("rules")) saved.optBoolean("rules", true) else null,
        )
    }

    /** Drops navigation lists that were saved for another connection. */
    fun purgeStaleNavLists() {
        val store = target as SecurePrefs
        for (key in listOf("nav_recents", "nav_favs")) {
            val stored = store.readString(key) ?: continue
            var stale = true
            try {
                // A list that cannot be decrypted or parsed stays marked stale and is removed.
                stale = JSONObject(CipherBox.decrypt(stored)).optString("conn") != NavEntries.connectionTag()
            } catch (e: Exception) {
            }
            if (stale) {
                store.removeKey(key)
            }
        }
    }

    /** Saves a capture; when Odoo cannot be reached it is queued on the phone instead. */
    fun submit(id: String, request: SaveRequest): SaveOutcome {
        val dispatcher = target as SaveDispatcher
        val steps: SaveSteps
        try {
            steps = dispatcher.save(request)
        } catch (e: ApiException) {
            // Retryable errors are queued first; a "LOCKED" status means the login must be
            // renewed; anything else is left to ErrorClassifier.
            val action = if (e.retryable) {
                RetryAction.RETRY_LATER
            } else if (e.faultCode() == "LOCKED") {
                RetryAction.NEEDS_LOGIN
            } else {
                ErrorClassifier.classifyCode(e.faultCode())
            }
            val code = e.code
            return when (action) {
                RetryAction.RETRY_LATER -> {
                    // When the queue refuses the request the capture counts as failed, not queued.
                    if (dispatcher.enqueue(request, null, ErrorTexts.describe(e.message, code))) {
                        SaveOutcome(id, SaveStatus.QUEUED, "No connection - saved on the phone and sent when Odoo is reachable.")
                    } else {
                        SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, code))
                    }
                }
                RetryAction.NEEDS_LOGIN -> SaveOutcome(id, SaveStatus.NEEDS_LOGIN, ErrorTexts.describe(e.message, code))
                else -> SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, code))
            }
        } catch (e: Exception) {
            // Errors other than ApiException are never queued and are reported with the code
            // "UNKNOWN".
            return SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, "UNKNOWN"))
        }
        val results = steps.steps
        if (steps.allDone()) {
            // If any step found the record already in Odoo, the whole save is reported as already
            // done.
            val existed = results.any { it.value.linked }
            return SaveOutcome(
                id,
                if (existed) SaveStatus.ALREADY_DONE else SaveStatus.DONE,
                if (existed) "Already in Odoo (not duplicated)." else "",
            )
        }
        // The first non-blank step message explains the failure; "Not finished." is used when
        // every step left it blank.
        var message = results.firstOrNull { !it.value.error.isBlank() }?.value?.error ?: ""
        if (message.isBlank()) {
            message = "Not finished."
        }
        return when (ErrorClassifier.classifyBatch(steps)) {
            RetryAction.RETRY_LATER -> {
                if (dispatcher.enqueue(request, steps, message)) {
                    SaveOutcome(id, SaveStatus.QUEUED, "No connection - saved on the phone and sent when Odoo is reachable.")
                } else {
                    SaveOutcome(id, SaveStatus.FAILED, "$message (the offline list is full)")
                }
            }
            RetryAction.NEEDS_LOGIN -> SaveOutcome(id, SaveStatus.NEEDS_LOGIN, message)
            else -> SaveOutcome(id, SaveStatus.FAILED, message)
        }
    }

    /** Saves a navigation list encrypted and tagged with the current connection. */
    fun saveNavList(key: String, entries: List<NavEntry>) {
        val tag = NavEntries.connectionTag()
        // Without a connection tag nothing is written, since readNavList could never accept the
        // list.
        if (tag.length == 0) {
            return
        }
        val items = JSONArray()
        for (entry in entries) {
            // The short keys must match the ones readNavList reads.
            val item = JSONObject().put("m", entry.model).put("i", entry.recordId).put("t", entry.title)
                .put("s", entry.subtitle).put("l", entry.label).put("a", entry.at)
            items.put(item)
        }
        val store = target as SecurePrefs
        var payload = JSONObject().put("v", 1).put("conn", tag).put("items", items).toString()
        if (payload.length == 0) {
            payload = ""
        } else {
            payload = try {
                CipherBox.encrypt(payload)
            } catch (e: Exception) {
                // Drop the cached key and try once more.
                CipherBox.cachedKey = null
                CipherBox.encrypt(payload)
            }
        }
        store.putString(key, payload)
    }

    @Throws(JSONException::class)
    fun saveConnection(config: ConnectionConfig) {
        val store = target as SecurePrefs
        val saved = JSONObject()
        // Keys must match loadConfig; the last constructor argument there is a constant and is not
        // saved.
        saved.put("mode", config.mode.name)
        saved.put("baseUrl", config.baseUrl)
        saved.put("db", config.db)
        saved.put("login", config.login)
        saved.put("userName", config.userName)
        saved.put("pinnedUid", config.pinnedUid)
        saved.put("pinnedDb", config.pinnedDb)
        saved.put("lang", config.lang)
        saved.put("tz", config.tz)
        saved.put("companyIds", JSONArray(config.companyIds))
        saved.put("currentCompanyId", config.currentCompanyId)
        saved.put("serverVersion", config.serverVersion)
        saved.put("connectedAt", config.connectedAt)
        saved.put("sessionLost", config.sessionLost)
        store.putString("config", saved.toString())
    }

    /** Adds or removes [entry] from the favourites; true when it was added. */
    fun toggleFavorite(entry: NavEntry?): Boolean {
        if (entry == null) {
            return false
        }
        // Stale lists are purged first so a favourite is never added to a list from another
        // connection.
        purgeStaleNavLists()
        var favorites = readNavList("nav_favs")
        val wasFavorite = favorites.any { it.sameAs(entry) }
        val added = !wasFavorite
        favorites = if (!wasFavorite) {
            (listOf(entry) + favorites).take(50)
        } else {
            favorites.filter { !it.sameAs(entry) }
        }
        saveNavList("nav_favs", favorites)
        return added
    }

    fun addRecent(entry: NavEntry, limit: Int) {
        purgeStaleNavLists()
        val recents = readNavList("nav_recents")
        val first = listOf(entry)
        // Moves an existing entry to the front instead of listing it twice, then trims to [limit].
        val others = recents.filter { !it.sameAs(entry) }
        saveNavList("nav_recents", (first + others).take(limit))
    }

    fun loadApiKey(): String {
        val encrypted = (target as SecurePrefs).prefs.getString("apiKeyEnc", null)
        val key = if (encrypted != null) CipherBox.decrypt(encrypted) else null
        // Empty when no key is stored.
        return key ?: ""
    }

    @Throws(JSONException::class)
    fun saveCountry(company: Company) {
        (target as PrefsStore).put(
            "country",
            JSONObject().put("companyId", company.companyId).put("name", company.name).put("code", company.code)
                .put("countryName", company.countryName).put("currency", company.currency).put("at", company.at)
                .toString(),
        )
    }
}

/** The calling defaults from the saved code, the company's country and the locale (PhoneParser.detectRegion). */
private fun PhoneParser.resolve(code: String?, companyCode: String?, countryName: String?, currency: String?, locale: Locale?): CallingDefaults =
    detectRegion(code, companyCode, countryName, currency, locale)

// The smart-rules round trip under the names parseRules calls: validate = parseRules, toJson = rulesToJson.
private fun SmartRules.validate(json: JSONArray): Validated = parseRules(json)

private fun SmartRules.toJson(rules: List<*>): JSONArray = rulesToJson(rules as List<SmartRule>)

private val Validated.problems: List<String> get() = errors
