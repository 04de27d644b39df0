/*
 * Connects the app to an Odoo server, either with an API key or with browser session cookies, and
 * keeps one reusable OdooClient for later calls. The stored ConnectionConfig, read through
 * getConnection, is what every other method checks; it falls back to legacy AiSettings prefs when
 * syncHelper holds no session. Connecting, switching mode and logging out all write through
 * syncHelper under lock, then reset cachedClient and capsCache so the next getClient or
 * fetchCapabilities call rebuilds them. Listeners hear CONNECTED, DISCONNECTED, SESSION_LOST and
 * SESSION_CHANGED events, and cleaners registered with registerCleaner run at logout.
 * fetchCapabilities checks a memory cache, then a FileCache copy, and only then builds a live
 * access map.
 */
package app.capture.model

import app.activity.ServerProfiles
import app.cache.FileCache
import app.company.CompanyContext.applyCompanyContext
import app.dispatch.OdooSyncHelper
import app.dispatch.SessionAuth
import app.domain.ModelCalls
import app.form.PrefStore
import app.ui3.TaskDispatcher
import app.util.AiSettings
import app.util.ListUtils
import app.util.SessionChecks
import app.util.validateFields
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import outbox.HistoryStore as KeyCipher

/**
 * syncHelper holds the stored config, API key and cookie; its store is cast to PrefStore wherever
 * prefs are written, so a store of any other type fails there with a ClassCastException.
 */
class OdooConnectionManager(private val syncHelper: OdooSyncHelper) {
    /**
     * Source of the API key for configs marked legacy; logout and isConnected also consult it.
     */
    private val apiKeyStore = FailureKind.LEGACY_SETTINGS
    /**
     * Cleared before a browser login is prepared and again on logout.
     */
    private val cookieJar = FailureKind.BROWSER_COOKIES

    /**
     * Every time value here comes from this source: connectedAt, access-map timestamps and the
     * 30-minute freshness check, so it must use the same unit as AccessResult.timestamp.
     */
    internal val timeSource: () -> Long = { TaskDispatcher(11)() as Long }
    /**
     * Guards cachedClient, lastStateKey, capsCache and session, and the stored-state writes made
     * on connect, mode switch and logout.
     */
    internal val lock = Any()
    private var cachedClient: OdooClient? = null
    /**
     * Signature of the state cachedClient was built for; a real signature always contains "|"
     * separators, so the empty start value never matches.
     */
    private var lastStateKey: String = ""
    /**
     * A copy-on-write list, so notifyListeners can iterate while other threads add or remove
     * listeners.
     */
    val listeners = CopyOnWriteArrayList<(Mode) -> Unit>()
    /**
     * Keyed by label, so registering the same label twice keeps only the later task; the map
     * itself is the lock used for it.
     */
    private val cleaners = mutableMapOf<String, () -> Unit>()

    /**
     * Six hours, which is 21,600,000 ms; disk copies at least this old are ignored and fetched
     * again.
     */
    private val cacheTtl: Long = 6 * 60 * 60 * 1000L

    var session: SessionCookies? = null
    /**
     * Pairs the cache key string built in fetchCapabilities with the last AccessResult for it.
     */
    var capsCache: Pair<String, AccessResult>? = null

    /**
     * Memory entries with the same key and under 30 minutes old are returned at once. Otherwise a
     * disk copy under six hours old is used; one aged 30 minutes to six hours is returned while a
     * background prefetch rebuilds it. Example: a two-hour-old copy is served immediately. With no
     * usable copy the map is built live and stored in both caches; forceRefresh skips both reads
     * but still writes both.
     */
    fun fetchCapabilities(list: ArrayList<ModelInfo>, set: Set<String>? = null, forceRefresh: Boolean = false): AccessResult {
        val k = getConnection() ?: throw OdooException("NOT_CONNECTED", "Odoo is not connected yet. Open the app and connect it.")
        // Each model contributes its description, or its id when the description is null, so a
        // change in the model list or filter set gives a new key.
        val key = "${k.mode}|${k.baseUrl}|${k.pinnedDb}|${k.pinnedUid}|${list.joinToString(",") { it.description ?: it.id }}|${set?.toList()}"
        synchronized(lock) {
            val c = capsCache
            // Age is measured from the timestamp stored in the AccessResult, not from the moment
            // it entered capsCache.
            if (c != null && c.first == key && !forceRefresh && timeSource() - c.second.timestamp < 30 * 60 * 1000) return c.second
        }
        val q = getClient()
        // A null cache key means no disk copy is read or written, so only the memory tier applies.
        val service = q.cacheKey()
        // Disk entries are named by the hash of the same key string that guards the memory cache.
        val cacheKey = key.hashCode().toString()
        if (!forceRefresh && service != null) {
            val d = FileCache.read(service, "caps", cacheKey)
            // A disk entry that fails to parse counts as a miss rather than raising an error.
            val cached = d?.let { runCatching { parseCapabilities(it.timestamp, it.json) }.getOrNull() }
            // Entries older than the TTL are ignored and fetched again below
            if (d != null && cached != null && d.age < cacheTtl) {
                if (d.age >= 30 * 60 * 1000) {
                    // Stale but usable: serve it and refresh in the background
                    FileCache.prefetch(service, "caps", cacheKey) {
                        // The background job calls getClient itself when it runs instead of
                        // reusing q.
                        val fresh = ModelAccess.buildAccessMap(getClient(), ModelAccess.toModelInfos(list), set, timeSource())
                        synchronized(lock) { capsCache = key to fresh }
                        FileCache.write(service, "caps", cacheKey, capabilitiesToJson(fresh))
                    }
                    return cached
                }
                // A disk copy under 30 minutes old is moved into memory, so repeat calls skip the
                // file.
                synchronized(lock) { capsCache = key to cached }
                return cached
            }
        }
        val access = ModelAccess.buildAccessMap(q, ModelAccess.toModelInfos(list), set, timeSource())
        synchronized(lock) { capsCache = key to access }
        if (service != null) FileCache.write(service, "caps", cacheKey, capabilitiesToJson(access))
        return access
    }

    /**
     * Reads the format written by capabilitiesToJson: each entry in "t" holds id, ok, why and
     * code, with JSON null read back as Kotlin null. A missing "at" falls back to the file's own
     * timestamp. A missing id or ok throws, which the caller treats as a cache miss.
     */
    private fun parseCapabilities(fallbackTime: Long, obj: JSONObject): AccessResult {
        val arr = obj.getJSONArray("t")
        val map = LinkedHashMap<String, TypeAvailability>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            map[o.getString("id")] = TypeAvailability(
                id = o.getString("id"),
                available = o.getBoolean("ok"),
                reason = if (o.isNull("why")) null else o.getString("why"),
                code = if (o.isNull("code")) null else o.getString("code"),
            )
        }
        return AccessResult(map, obj.optLong("at", fallbackTime))
    }

    /**
     * Nulls are written as JSONObject.NULL, so the why and code keys are always present for the
     * isNull checks in parseCapabilities.
     */
    internal fun capabilitiesToJson(access: AccessResult): JSONObject {
        val arr = JSONArray()
        for (t in access.accessMap.values) arr.put(JSONObject().put("id", t.id).put("ok", t.available)
            .put("why", t.reason ?: JSONObject.NULL).put("code", t.code ?: JSONObject.NULL))
        return JSONObject().put("at", access.timestamp).put("t", arr)
    }

    @Throws(ApiException::class)
    fun buildLoginInfo(url: String, db: String?, useStored: Boolean): LoginRequest {
        val k = getConnection()
        val base = if (useStored && k != null && k.baseUrl.length > 0) k.baseUrl else OdooAddress.normalize(url)
        OdooClient(base, "", "", "").ping()
        cookieJar.clear()
        val pinned = db ?: if (useStored && k != null) k.pinnedDb.takeIf { it.length > 0 } else null
        val dbs = if (pinned == null) {
            OdooClient(base, "", "", "").listDatabases().toSet().toList().takeIf { it.size > 1 } ?: emptyList()
        } else emptyList()
        return LoginRequest(base, OdooAddress.loginUrl(base, pinned), (useStored && (k?.pinnedUid ?: 0) > 0), dbs)
    }

    /**
     * The whole body runs under lock. Legacy configs take their key from apiKeyStore and others
     * from syncHelper. The signature holds the key's hash rather than the key itself, yet a
     * changed key still forces a rebuild. A reused client gets the company context applied again.
     */
    fun getClient(): OdooClient = synchronized(lock) {
        val k = getConnection()
        if (k == null || !isConnected()) throw OdooException("NOT_CONNECTED", "Odoo is not connected yet. Open the app and connect it.")
        val key = if (k.mode == AuthMode.APIKEY) (if (k.legacy) apiKeyStore.apiKey() else syncHelper.loadApiKey()) else ""
        val signature = "${k.mode}|${k.baseUrl}|${k.db}|${k.login}|${k.pinnedUid}|${k.pinnedDb}|${k.currentCompanyId}|${key.hashCode()}"
        val c = cachedClient
        if (c != null && signature == lastStateKey) {
            applyCompanyContext(c); return@synchronized c
        }
        val built = when (k.mode) {
            AuthMode.APIKEY -> OdooClient(k.baseUrl, k.db, k.login, key)
            AuthMode.SESSION -> {
                // With no cookies, LOGGED_OUT goes to onProblem first, which marks the stored
                // session lost and notifies listeners, and is then thrown.
                if (getSessionStore().isEmpty()) {
                    val e = OdooException("LOGGED_OUT", "")
                    onProblem(e)
                    throw e
                }
                OdooClient(
                    k.baseUrl, k.pinnedDb, k.login, "",
                    SessionAuth(getSessionStore(), k.pinnedUid, k.pinnedDb, ::persistCookies, ::onProblem),
                )
            }
        }
        // The company scope is set only for a positive company id; companyId is copied even when
        // it is 0.
        if (k.currentCompanyId > 0) built.companyScope = ListUtils.singletonListOf(k.currentCompanyId)
        built.companyId = k.currentCompanyId
        applyCompanyContext(built)
        // A profile is attached only when the stored server version parses.
        ModelCalls.parseVersion(k.serverVersion, null)?.let { built.profile = ServerProfiles.createProfileFromInfo(it) }
        cachedClient = built; lastStateKey = signature
        built
    }

    /**
     * Every call reads storage again, and the legacy path decrypts the key just to check that it
     * is non-empty. A legacy config has only mode, URL, db and login, with legacy=true; all other
     * fields keep their defaults, so pinnedUid stays at its default.
     */
    fun getConnection(): ConnectionConfig? {
        val k = syncHelper.loadSession()
        if (k != null) return k
        // Fall back to the legacy API key settings if present
        if (AiSettings.getPref("baseUrl").length > 0 && AiSettings.getPref("db").length > 0 &&
            AiSettings.getPref("login").length > 0 && KeyCipher.decrypt(AiSettings.getPref("apiKeyEnc")).length > 0) {
            return ConnectionConfig(
                mode = AuthMode.APIKEY,
                baseUrl = AiSettings.getPref("baseUrl"),
                db = AiSettings.getPref("db"),
                login = AiSettings.getPref("login"),
                legacy = true,
            )
        }
        return null
    }

    /**
     * Rejects a blank login or key and pings the server before doing any work. authenticate throws
     * before anything is saved, but the config and encrypted key are saved before fetchUserInfo
     * runs. If fetchUserInfo fails, the connection stays stored.
     */
    fun connectWithApiKey(rawUrl: String, db: String?, login: String, apiKey: String): ConnectionReport {
        val base = OdooAddress.normalize(rawUrl)
        val lg = login.trim()
        val key = apiKey.trim()
        if (lg.length == 0 || key.length == 0) throw OdooException("AUTH_FAILED", "Enter your Odoo login and API key.")
        OdooClient(base, "", "", "").ping()
        var name = db?.trim()?.takeIf { it.isNotEmpty() }
        // Database discovery: a single database is taken, several raise BAD_DB listing them, and
        // none falls back to the host name.
        if (name == null) {
            val b = OdooAddress.normalize(base)
            val bootstrap = OdooClient(b, "", "", "")
            val dbs = bootstrap.listDatabases()
            if (dbs.size == 1) name = dbs[0]
            else if (dbs.size > 1) throw OdooException("BAD_DB", "This server has several databases (${dbs.joinToString(", ")}). Enter the database name.")
            else {
                val host = b.substringAfter("://").substringBefore(":")
                if (host.endsWith(".odoo.com")) name = host.substringBefore(".")
                else throw OdooException("BAD_DB", "Could not detect the database name. Enter it in the database field.")
            }
        }
        val client = OdooClient(base, name, lg, key)
        val uid = client.authenticate()
        val config = ConnectionConfig(
            mode = AuthMode.APIKEY,
            baseUrl = base,
            db = name,
            login = lg,
            userName = client.userName,
            pinnedUid = uid,
            pinnedDb = name,
            connectedAt = timeSource(),
        )
        synchronized(lock) {
            syncHelper.saveConnection(config)
            val store = syncHelper.store as PrefStore
            if (key.length == 0) {
                store.prefs.edit().remove("apiKeyEnc").apply()
            } else {
                // On failure the cached cipher key is dropped and encryption retried once
                val encrypted = try {
                    KeyCipher.encrypt(key)
                } catch (e: Exception) {
                    KeyCipher.cachedKey = null
                    KeyCipher.encrypt(key)
                }
                store.putString("apiKeyEnc", encrypted)
            }
            // Dropping the cached client forces getClient to rebuild it with the new key and
            // config.
            cachedClient = null; capsCache = null
        }
        notifyListeners(Mode.CONNECTED)
        return fetchUserInfo()
    }

    /**
     * Models with a null description produce an available row with no call made. Others ask
     * fields_get for type, string and relation, and validateFields splits the result into missing
     * and mismatched fields. A non-object reply counts as no fields. UNSUPPORTED_MODULE gives an
     * unavailable row naming the module; any other error aborts the whole list.
     */
    fun loadModelFields(list: ArrayList<ModelInfo>): ArrayList<CompatRow> {
        val q = getClient()
        return list.map { m ->
            val created = m.description ?: return@map CompatRow(m.id, m.label, null, true, null, emptyList(), emptyList())
            try {
                val res = q.call(created, "fields_get", DraftUtils.jsonArray(), DraftUtils.jsonObject("attributes" to DraftUtils.jsonArray("type", "string", "relation")))
                val fields = (res as? JSONObject) ?: JSONObject()
                val (missing, unknown) = validateFields(m, fields)
                CompatRow(m.id, m.label, created, true, reason = null,
                    missing = missing, mismatched = unknown)
            } catch (e: OdooException) {
                when (e.normalizedCode()) {
                    "UNSUPPORTED_MODULE" -> CompatRow(m.id, m.label, created, false, reason = "${m.module} app not installed", missing = emptyList(), mismatched = emptyList())
                    else -> throw e
                }
            }
        }.toCollection(ArrayList())
    }

    /**
     * Checks the browser's cookies with a throwaway client before storing anything. A uid of 0 or
     * less, or a public session, counts as not logged in; non-internal users get ACCESS_DENIED.
     * The company is the session's current one when it is positive and listed, else the first
     * listed, else 0. Example: current 3 with companies [1, 2] gives 1.
     */
    fun login(url: String, cookieHeader: String, useStored: Boolean): ConnectionReport {
        val base = OdooAddress.normalize(url)
        val candidate = SessionCookies(cookieHeader)
        if (candidate.isEmpty()) throw OdooException("LOGGED_OUT", "The login was not completed yet.")
        // No-op callbacks keep the probe from persisting cookies or raising session events.
        val probe = OdooClient(base, "", "", "", SessionAuth(candidate, 0, "", {}, {}))
        val info = probe.sessionInfo()
        if (info.uid <= 0 || info.isPublic) throw OdooException("LOGGED_OUT", "The login was not completed yet.")
        SessionChecks.check(info.serverMajor, info.serverVersion)
        if (!info.isInternal) throw OdooException("ACCESS_DENIED", "${FolderStatus.accessDenied.title} ${FolderStatus.accessDenied.message}",
            detail = "is_internal_user=false uid=${info.uid}")
        // Reads the stored session directly, so a legacy key config never counts as pinned.
        val pinned = syncHelper.loadSession()
        // A re-login against a pinned account must match its URL, uid and database, or
        // SESSION_CHANGED is thrown before anything is saved.
        if (useStored && pinned != null && pinned.pinnedUid > 0) {
            val same = pinned.baseUrl == base && pinned.pinnedUid == info.uid && pinned.pinnedDb == info.db
            if (!same) throw OdooException("SESSION_CHANGED", "", detail = "pinned uid=${pinned.pinnedUid} db=${pinned.pinnedDb}; login gave uid=${info.uid} db=${info.db}")
        }
        val company = info.currentCompanyId.takeIf { it > 0 && it in info.companyIds }
            ?: info.companyIds.firstOrNull() ?: 0
        val config = ConnectionConfig(
            mode = AuthMode.SESSION,
            baseUrl = base,
            db = info.db,
            login = info.login,
            userName = info.name,
            pinnedUid = info.uid,
            pinnedDb = info.db,
            lang = info.lang,
            tz = info.tz,
            companyIds = info.companyIds,
            currentCompanyId = company,
            serverVersion = info.serverVersion,
            connectedAt = timeSource(),
        )
        synchronized(lock) {
            syncHelper.saveConnection(config)
            // Copies the checked cookies into the shared store, then writes them encrypted.
            getSessionStore().setFromHeader(candidate.toCookieHeader())
            persistCookies()
            cachedClient = null; capsCache = null
        }
        notifyListeners(Mode.CONNECTED)
        return ConnectionReport(info.serverVersion, info.name, info.login, info.db, info.uid, AuthMode.SESSION,
            info.companyIds.map { IdNameRecord(it, info.companyNames[it] ?: "") },
            if (company <= 0) null else IdNameRecord(company, info.companyNames[company] ?: ""))
    }

    /** Forgets the connection: signs out and drops the stored login, key and cookies ([logout]). */
    fun clear(): DisconnectResult = logout()

    /**
     * Records what exists before clearing, so the result lists only what was there. For a session
     * connection with cookies it asks the server to destroy the session with a 5-second timeout
     * and then restores the previous timeout. Local prefs, cookies and caches are cleared whether
     * or not that call works, and "browser cookies" is always listed.
     */
    fun logout(): DisconnectResult {
        val removed = ArrayList<String>()
        val k = getConnection()
        // Read under lock because session is shared state.
        val hadCookies = synchronized(lock) { syncHelper.loadCookie().length > 0 || (session?.isEmpty() == false) }
        val hadKey = syncHelper.loadApiKey().length > 0 || apiKeyStore.apiKey().length > 0
        if (k != null && k.mode == AuthMode.SESSION && hadCookies) {
            try {
                val cl = getClient()
                if (cl.session != null) {
                    val timeout = cl.timeoutMs
                    try {
                        cl.timeoutMs = 5000
                        cl.jsonRpc("/web/session/destroy", JSONObject(),
                            useJson2 = false, auth = true, context = false)
                    } catch (e: Exception) {
                        // server-side logout is best effort
                    } finally {
                        cl.timeoutMs = timeout
                    }
                }
            } catch (e: Exception) {
                // local data is cleared regardless
            }
        }
        synchronized(lock) {
            if (hadCookies) removed.add("Odoo login (session)")
            if (hadKey) removed.add("API key")
            if (k != null) removed.add("connection settings")
            (syncHelper.store as PrefStore).prefs.edit().clear().commit()
            // Also locks the cookie store object itself while emptying it.
            session?.let { synchronized(it) { it.cookies.clear() } }
            // With session null, getSessionStore rebuilds the store from the now-cleared stored
            // cookie.
            session = null
            cachedClient = null; capsCache = null
        }
        AiSettings.sp.edit().putString("apiKeyEnc", "").apply()
        AiSettings.sp.edit().putString("login", "").apply()
        AiSettings.sp.edit().putString("db", "").apply()
        AiSettings.sp.edit().putString("baseUrl", "").apply()
        cookieJar.clear()
        removed.add("browser cookies")

        // Cleaners are copied under the map's lock and run after it is released; a failing cleaner
        // is reported by label and does not stop the rest.
        val registered = synchronized(cleaners) { cleaners.entries.toList() }
        for ((label, t) in registered) {
            try {
                t()
                removed.add(label)
            } catch (e: Exception) {
                removed.add("$label (could not be deleted completely)")
            }
        }
        notifyListeners(Mode.DISCONNECTED)
        return DisconnectResult(removed)
    }

    /**
     * Called outside lock by connect and logout; each listener runs in turn on the caller's
     * thread.
     */
    fun notifyListeners(mode: Mode) {
        val iterator: Iterator<(Mode) -> Unit> = listeners.iterator()
        for (listener in iterator) {
            try {
                listener(mode)
            } catch (e: Exception) {
                // a failing listener must not stop the others
            }
        }
    }

    /**
     * API-key mode needs URL, db, login and a non-empty key from the matching source. Session mode
     * checks only URL and pinnedUid and does not look at cookies; getClient reports missing
     * cookies. sessionLost does not affect the result.
     */
    fun isConnected(): Boolean {
        val k = getConnection() ?: return false
        val host = k.baseUrl
        return when (k.mode) {
            AuthMode.APIKEY -> host.length > 0 && k.db.length > 0 && k.login.length > 0 &&
                (if (k.legacy) apiKeyStore.apiKey() else syncHelper.loadApiKey()).length > 0
            AuthMode.SESSION -> host.length > 0 && k.pinnedUid > 0
        }
    }

    /**
     * LOGGED_OUT marks the stored session lost once, and repeats while it is already lost stay
     * silent. A legacy config with no stored session is ignored. SESSION_CHANGED notifies every
     * time without saving. Other codes do nothing.
     */
    fun onProblem(e: OdooException) {
        val msg = e.normalizedCode()
        if (msg == "LOGGED_OUT") {
            val sh = syncHelper
            val current = sh.loadSession()
            if (current != null && !current.sessionLost) {
                sh.saveConnection(current.copy(sessionLost = true))
                notifyListeners(Mode.SESSION_LOST)
            }
        } else if (msg == "SESSION_CHANGED") notifyListeners(Mode.SESSION_CHANGED)
    }

    /**
     * Runs after login and as the session client's callback. An empty header removes the stored
     * cookie instead of writing an encrypted empty value.
     */
    fun persistCookies() {
        val header = getSessionStore().toCookieHeader()
        val store = syncHelper.store as PrefStore
        if (header.length == 0) {
            store.prefs.edit().remove("cookieEnc").apply()
            return
        }
        // On failure the cached cipher key is dropped and encryption retried once
        val encrypted = try {
            KeyCipher.encrypt(header)
        } catch (e: Exception) {
            KeyCipher.cachedKey = null
            KeyCipher.encrypt(header)
        }
        store.putString("cookieEnc", encrypted)
    }

    fun registerCleaner(label: String, task: () -> Unit) { synchronized(cleaners) { cleaners.put(label, task) } }

    /**
     * Lazily builds the store from the saved cookie and keeps it until logout resets it.
     */
    fun getSessionStore(): SessionCookies = synchronized(lock) {
        session ?: SessionCookies(syncHelper.loadCookie()).also { session = it }
    }

    fun getConnectionInfo(): ConnectionStatus {
        val k = getConnection()
        // Returns a disconnected status with empty fields when there is no config or it is
        // incomplete.
        if (k == null || !isConnected()) return ConnectionStatus(false, null, "", "", "", "", false)
        return ConnectionStatus(
            connected = true,
            mode = k.mode,
            baseUrl = k.baseUrl,
            db = k.db.takeIf { it.isNotEmpty() } ?: k.pinnedDb,
            login = k.login,
            userName = k.userName,
            sessionLost = k.mode == AuthMode.SESSION && k.sessionLost,
        )
    }

    /**
     * Allowed only when the target mode has saved credentials: an API key, or a cookie for session
     * mode. Listeners are not notified. lastStateKey needs no reset because the signature includes
     * the mode.
     */
    fun setAuthMethod(mode: AuthMode) {
        val k = syncHelper.loadSession() ?: throw OdooException("NOT_CONNECTED", "")
        val usable = if (mode == AuthMode.APIKEY) syncHelper.loadApiKey().length > 0
            else syncHelper.loadCookie().length > 0
        if (!usable) throw OdooException("NOT_CONNECTED",
            if (mode == AuthMode.APIKEY) "No API key is saved. Connect with an API key first." else "You have not logged in with the browser yet.")
        synchronized(lock) {
            syncHelper.saveConnection(k.copy(mode = mode))
            cachedClient = null
            capsCache = null
        }
    }

    /**
     * A session client runs ensureConnected; a key client authenticates only when its uid is still
     * 0. The pinged version is saved only for non-legacy API-key configs. Name and companies come
     * from res.users and res.company. NETWORK, TIMEOUT, LOGGED_OUT and SESSION_CHANGED are
     * rethrown; other Odoo errors keep the client's user name and an empty company list.
     */
    fun fetchUserInfo(): ConnectionReport {
        val q = getClient()
        if (q.session != null) q.ensureConnected(allowLegacyFallback = true)
        else if (q.uid == 0) q.authenticate()
        val version = q.ping()
        // getClient has already thrown if there was no connection, so the config is present here.
        val connection = getConnection()!!
        if (connection.mode == AuthMode.APIKEY && connection.serverVersion != version && !connection.legacy) {
            syncHelper.loadSession()?.let { syncHelper.saveConnection(it.copy(serverVersion = version)) }
        }
        val uid = q.uid
        var name = q.userName
        var companyIds: List<Int> = emptyList()
        var companies: List<IdNameRecord> = emptyList()
        var selected: IdNameRecord? = null
        try {
            val relaxed = q.withFields(emptyList(), emptyList())
            val user = relaxed.searchRead("res.users", ListUtils.singletonListOf(uid),
                listOf("name", "company_id", "company_ids")).optJSONObject(0)
            if (user != null) {
                name = user.optString("name", name)
                val cidArray = user.optJSONArray("company_ids")
                companyIds = if (cidArray != null) (0 until cidArray.length()).map { cidArray.optInt(it) } else emptyList()
                // company_id arrives as an [id, name] pair; its first element is the id, and 0 is
                // used when it is missing.
                val currentId = user.optJSONArray("company_id")?.optInt(0, 0) ?: 0
                if (companyIds.isNotEmpty()) {
                    val rows = relaxed.searchRead("res.company", companyIds, ListUtils.singletonListOf("name"))
                    val names = (0 until rows.length()).associate {
                        rows.getJSONObject(it).getInt("id") to rows.getJSONObject(it).optString("name")
                    }
                    companies = companyIds.map { IdNameRecord(it, names[it] ?: "") }
                    // Falls back to the first company when the current id is not among the user's
                    // companies.
                    selected = companies.firstOrNull { it.recordId == currentId } ?: companies.firstOrNull()
                }
            }
        } catch (e: OdooException) {
            val msg = e.normalizedCode()
            if (msg in setOf("NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED")) throw e
        }
        // An empty stored login falls back to the client's own; pinnedDb is preferred over db.
        val login = if (connection.login.isEmpty()) q.login else connection.login
        val db = if (connection.pinnedDb.isEmpty()) connection.db else connection.pinnedDb
        return ConnectionReport(
            serverVersion = version,
            userName = name,
            login = login,
            db = db,
            uid = uid,
            mode = connection.mode,
            companies = companies,
            currentCompany = selected,
        )
    }

    // The manager as the Java diagnostics (DiagnosticsTask) reach it: the one SessionManager made.
    init { instance = this }

    fun odooClient(): OdooClient = getClient()

    /** The signed-in session as the server reports it now. */
    fun companySettingsNow(): SessionInfo = getClient().sessionInfo()

    fun session(): SessionManager = SessionManager

    /** fetchUserInfo under the name CompanyLoader (kind 1) calls. */
    fun load(): ConnectionReport = fetchUserInfo()

    companion object {
        // Set by init to the most recently constructed manager; reading it before any construction
        // throws UninitializedPropertyAccessException.
        lateinit var instance: OdooConnectionManager
    }
}
