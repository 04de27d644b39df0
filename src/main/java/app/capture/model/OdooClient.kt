package app.capture.model

import app.activity.ServerProfiles
import app.cache.FileCache
import app.dispatch.SessionAuth
import app.domain.ExternalApi
import app.domain.ModelCalls
import app.domain.OdooJson2Client
import app.domain.VersionProfile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * One Odoo connection: an API key (JSON-RPC `/jsonrpc`, or JSON-2 where the server profile says so)
 * or a browser session ([auth], `/web/dataset/call_kw` with the session cookies).
 */
class OdooClient @JvmOverloads constructor(
    baseUrl: String,
    val db: String,
    val login: String,
    val apiKey: String,
    val auth: SessionAuth? = null,
) {
    val baseUrl: String = baseUrl.trim().trimEnd('/')
    val url: String get() = baseUrl
    val database: String get() = db

    /** The logged-in user's id: the session's pinned uid, else set by [authenticate]. */
    @Volatile var uid: Int = auth?.uid ?: 0
    val userId: Int get() = uid
    @Volatile var userName: String = ""
    @Volatile var lang: String = ""
    @Volatile var tz: String = ""

    /** 0 = not connected yet, 1 = connected. */
    @Volatile var state: Int = 0
    var profile: VersionProfile = ServerProfiles.createProfile("unknown", null, 0, 0)
    var timeoutMs: Int = 30_000
    var sessionInfo: SessionInfo? = null
    val session: SessionAuth? get() = auth
    val loginSession: SessionAuth? get() = auth
    val webLogin: SessionAuth? get() = auth
    val serverUrl: String get() = baseUrl
    /** The server's version profile. */
    val serverInfo: VersionProfile get() = profile
    val serverVersion: String get() = sessionInfo?.serverVersion ?: profile.version?.raw ?: ""
    /** The server's major version (0 until known); form caches key on it. */
    val versionCode: Int get() = profile.version?.major ?: 0

    /** Active companies (allowed_company_ids, first = current), the named scopes and every allowed id. */
    @Volatile var companyIds: List<Int> = emptyList()
    var companyScope: List<Int>
        get() = companyIds
        set(value) { companyIds = value }
    @Volatile var companyId: Int = 0
    @Volatile var scopes: Map<String, List<Int>> = emptyMap()
    @Volatile var allowedIds: Set<Int> = emptySet()
    val allowedCompanyIds: List<Int> get() = companyIds
    /** Company names by id, as the session reported them. */
    val companyNames: Map<Int, String> get() = sessionInfo?.companyNames ?: emptyMap()

    /** fields_get answers by model, and when each was read. */
    @JvmField val fieldsCache = ConcurrentHashMap<String, JSONObject>()
    @JvmField val fieldsFetchedAt = ConcurrentHashMap<String, Long>()

    private val useJson2: Boolean
        get() = auth == null && apiKey.isNotEmpty() && profile.externalApi == ExternalApi.JSON2

    // ---- connection ----

    /** API key login through `common.authenticate`; returns the uid. */
    fun authenticate(): Int {
        if (auth != null) return ensureConnected()
        val r = jsonRpc("/jsonrpc", JSONObject().put("service", "common").put("method", "authenticate")
            .put("args", JSONArray().put(db).put(login).put(apiKey).put(JSONObject())), useJson2 = false, auth = false, context = false)
        val id = (r as? Number)?.toInt() ?: 0
        if (id <= 0) throw ApiException("AUTH_FAILED", "")
        uid = id
        val me = read("res.users", listOf(id), listOf("name", "tz", "lang")).optJSONObject(0)
        if (me != null) {
            userName = me.optString("name", userName)
            tz = (me.opt("tz") as? String) ?: ""
            lang = (me.opt("lang") as? String) ?: ""
        }
        state = 1
        return id
    }

    fun login(): Int = authenticate()
    fun connect(): Int = authenticate()

    /** Session mode: checks the session is alive and reads who it belongs to. */
    fun ensureConnected(allowLegacyFallback: Boolean = false): Int {
        val a = auth ?: return if (uid > 0) uid else authenticate()
        val info = sessionInfo()
        if (info.uid <= 0 || info.isPublic) {
            val e = ApiException("LOGGED_OUT", "")
            a.onProblem(e)
            throw e
        }
        if (a.uid > 0 && info.uid != a.uid) {
            val e = ApiException("SESSION_CHANGED", "")
            a.onProblem(e)
            throw e
        }
        return uid
    }

    fun ensureSession(): Int = ensureConnected()

    /** Reconnects when the client has no user yet, or always when [force]. */
    fun reconnect(force: Boolean = false): Int = if (force || state == 0) authenticate() else uid

    /** The server version string; fails when the address is no Odoo. */
    fun ping(): String {
        val r = jsonRpc("/web/webclient/version_info", JSONObject(), useJson2 = false, auth = false, context = false) as? JSONObject
            ?: throw ApiException("BAD_URL", "")
        val version = r.optString("server_version")
        ModelCalls.parseVersion(version, r.optJSONArray("server_version_info"))?.let { profile = ServerProfiles.createProfileFromInfo(it) }
        return version
    }

    fun listDatabases(): List<String> {
        val r = try {
            jsonRpc("/jsonrpc", JSONObject().put("service", "db").put("method", "list").put("args", JSONArray()),
                useJson2 = false, auth = false, context = false)
        } catch (e: ApiException) {
            // Servers with list_db disabled refuse this call; the caller then asks for the name.
            if (e.normalizedCode() == "NETWORK" || e.normalizedCode() == "TIMEOUT") throw e
            null
        }
        val a = r as? JSONArray ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
    }

    /** `/web/session/get_session_info` for the session this client carries. */
    fun sessionInfo(): SessionInfo {
        val r = jsonRpc("/web/session/get_session_info", JSONObject(), useJson2 = false, auth = true, context = false) as? JSONObject
            ?: throw ApiException("LOGGED_OUT", "")
        val ctx = r.optJSONObject("user_context") ?: JSONObject()
        val companies = r.optJSONObject("user_companies")
        val names = LinkedHashMap<Int, String>()
        companies?.optJSONObject("allowed_companies")?.let { all ->
            for (k in all.keys()) {
                val c = all.optJSONObject(k) ?: continue
                names[c.optInt("id", k.toIntOrNull() ?: 0)] = c.optString("name")
            }
        }
        val versionInfo = r.optJSONArray("server_version_info")
        val version = r.optString("server_version")
        val uidValue = r.opt("uid") as? Number
        val info = SessionInfo(
            uidValue?.toInt() ?: 0, r.optString("db"), r.optString("username"), r.optString("name"),
            ctx.optString("lang"), ctx.optString("tz"), versionInfo?.optInt(0) ?: 0, version,
            r.optBoolean("is_public", uidValue == null), r.optBoolean("is_internal_user", false),
            ArrayList(names.keys), companies?.optInt("current_company") ?: 0, names,
        )
        if (info.uid > 0) {
            uid = info.uid; userName = info.name; tz = info.tz; lang = info.lang; state = 1
        }
        ModelCalls.parseVersion(version, versionInfo)?.let { profile = ServerProfiles.createProfileFromInfo(it) }
        sessionInfo = info
        return info
    }

    fun fetchSessionInfo(force: Boolean): SessionInfo = sessionInfo?.takeIf { !force } ?: sessionInfo()

    // ---- model calls ----

    /** Calls [method] of [model]; [write] calls are not retried after the request went out. */
    @JvmOverloads
    fun call(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject(), write: Boolean = false): Any? {
        val kw = JSONObject(kwargs.toString()).put("context", JSONObject(context(kwargs.optJSONObject("context"))))
        if (useJson2) {
            return OdooJson2Client.callJson2(baseUrl, db, apiKey, model, method,
                OdooJson2Client.buildArguments(method, args, kw), !write)
        }
        if (auth != null) {
            return jsonRpc("/web/dataset/call_kw/$model/$method", JSONObject().put("model", model).put("method", method)
                .put("args", args).put("kwargs", kw), useJson2 = false, auth = true, context = false, model = model)
        }
        if (uid <= 0) authenticate()
        return jsonRpc("/jsonrpc", JSONObject().put("service", "object").put("method", "execute_kw")
            .put("args", JSONArray().put(db).put(uid).put(apiKey).put(model).put(method).put(args).put(kw)),
            useJson2 = false, auth = false, context = false, model = model)
    }

    fun callKw(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject(), write: Boolean = false): Any? =
        call(model, method, args, kwargs, write)

    fun callMethod(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject(), write: Boolean = false): Any? =
        call(model, method, args, kwargs, write)

    fun callWrite(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject()): Any? =
        call(model, method, args, kwargs, write = true)

    @JvmOverloads
    fun execute(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject()): Any? =
        call(model, method, args, kwargs)

    fun executeKw(model: String, method: String, args: JSONArray = JSONArray(), kwargs: JSONObject = JSONObject()): Any? =
        call(model, method, args, kwargs)

    fun searchRead(model: String, domain: JSONArray, fields: List<String>, limit: Int = 0, order: String? = null, context: JSONObject? = null): JSONArray {
        val kw = JSONObject().put("domain", domain).put("fields", JSONArray(fields))
        if (limit > 0) kw.put("limit", limit)
        if (order != null) kw.put("order", order)
        if (context != null) kw.put("context", context)
        return call(model, "search_read", JSONArray(), kw) as? JSONArray ?: JSONArray()
    }

    /** The records with these ids. */
    @Throws(ApiException::class)
    fun searchRead(model: String, ids: List<Int>, fields: List<String>): JSONArray = read(model, ids, fields)

    /** One page of search_read, from [offset]. */
    fun searchReadPage(model: String, domain: JSONArray, fields: List<String>, limit: Int = 0, order: String? = null, offset: Int = 0, context: JSONObject? = null): JSONArray {
        val kw = JSONObject().put("domain", domain).put("fields", JSONArray(fields))
        if (limit > 0) kw.put("limit", limit)
        if (offset > 0) kw.put("offset", offset)
        if (order != null) kw.put("order", order)
        if (context != null) kw.put("context", context)
        return call(model, "search_read", JSONArray(), kw) as? JSONArray ?: JSONArray()
    }

    fun searchRecords(model: String, domain: JSONArray, fields: List<String>, limit: Int = 0, order: String? = null): JSONArray =
        searchRead(model, domain, fields, limit, order)

    fun read(model: String, ids: List<Int>, fields: List<String>): JSONArray =
        call(model, "read", JSONArray().put(JSONArray(ids)), JSONObject().put("fields", JSONArray(fields))) as? JSONArray ?: JSONArray()

    fun readRecords(model: String, ids: List<Int>, fields: List<String>): JSONArray = read(model, ids, fields)

    fun create(model: String, values: JSONObject): Int {
        val r = call(model, "create", JSONArray().put(values), write = true)
        return when (r) {
            is Number -> r.toInt()
            is JSONArray -> r.optInt(0)
            else -> throw ApiException("UNKNOWN", "Odoo did not return the new record.")
        }
    }

    /** fields_get of [model]: from memory, else the file cache (refreshed when old), else the server. */
    fun fieldsGet(model: String): JSONObject = fieldsCache[model] ?: FieldFetchTask(this, model, 1).run() as JSONObject

    /** Reads fields_get of [model] from the server (type, string, relation, selection, required, readonly) and caches it. */
    fun fetchFields(model: String): JSONObject {
        val fields = call(model, "fields_get", JSONArray(), JSONObject().put("attributes",
            JSONArray().put("type").put("string").put("relation").put("selection").put("required").put("readonly"))) as? JSONObject
            ?: JSONObject()
        fieldsCache[model] = fields
        fieldsFetchedAt[model] = System.currentTimeMillis()
        FileCache.write(cacheKey(), "fields", model, fields)
        return fields
    }

    fun fieldsOf(model: String): JSONObject = fieldsGet(model)
    fun fetchFieldDefs(model: String): JSONObject = fieldsGet(model)
    fun getModelFields(model: String): JSONObject = fieldsGet(model)
    fun getRecordInfo(model: String): JSONObject = fieldsGet(model)
    fun modelFields(model: String): JSONObject = fieldsGet(model)
    fun getFields(model: String): JSONObject = fieldsGet(model)
    fun lookup(model: String): JSONObject = fieldsGet(model)

    fun invalidateField(model: String) {
        fieldsCache.remove(model)
        fieldsFetchedAt.remove(model)
        FileCache.invalidate(cacheKey(), model)
    }

    /** Posts an HTML note in the record's chatter, naming [partnerIds]; returns the message id. */
    fun postMessage(recordId: Int, model: String, html: String, partnerIds: List<Int>): Int {
        val kw = JSONObject().put("body", html).put("message_type", "comment").put("subtype_xmlid", "mail.mt_note")
        if (partnerIds.isNotEmpty()) kw.put("partner_ids", JSONArray(partnerIds))
        val r = call(model, "message_post", JSONArray().put(JSONArray().put(recordId)), kw, write = true)
        return (r as? Number)?.toInt() ?: (r as? JSONArray)?.optInt(0) ?: 0
    }

    fun postNote(recordId: Int, model: String, html: String, partnerIds: List<Int>): Int = postMessage(recordId, model, html, partnerIds)

    // ---- company scope ----

    /** A copy of this client scoped to [ids] (first = current company) with [all] as its "all" scope. */
    fun withCompanies(ids: List<Int>, all: List<Int>): OdooClient = copy().also {
        it.companyIds = ids
        it.companyId = ids.firstOrNull() ?: 0
        it.scopes = scopes + ("all" to all)
    }

    fun withScope(ids: List<Int>, all: List<Int>): OdooClient = withCompanies(ids, all)
    /** [withCompanies] under the name the activity form's record picker uses (ids, all). */
    fun restrictTo(ids: List<Int>, all: List<Int>): OdooClient = withCompanies(ids, all)
    fun withFields(ids: List<Int>, all: List<Int>): OdooClient = withCompanies(ids, all)

    /** A copy of this client with its session and scope, for a call off the caller's thread (RefreshSuspend). */
    fun snapshot(): OdooClient = copy()

    private fun copy(): OdooClient = OdooClient(baseUrl, db, login, apiKey, auth).also {
        it.uid = uid; it.userName = userName; it.lang = lang; it.tz = tz; it.state = state
        it.profile = profile; it.timeoutMs = timeoutMs; it.sessionInfo = sessionInfo
        it.companyIds = companyIds; it.companyId = companyId; it.scopes = scopes; it.allowedIds = allowedIds
    }

    /**
     * The context sent with a call: the user's lang and tz and the allowed companies. A caller's
     * `mco_scope` entry picks one of [scopes] as the companies; its other entries are kept.
     */
    fun context(extra: JSONObject? = null): Map<String, Any?> {
        val ctx = LinkedHashMap<String, Any?>()
        if (lang.isNotEmpty()) ctx.put("lang", lang)
        if (tz.isNotEmpty()) ctx.put("tz", tz)
        var ids = companyIds
        if (extra != null) {
            for (k in extra.keys()) if (k != "mco_scope") ctx.put(k, extra.get(k))
            val scope = extra.optString("mco_scope")
            if (scope.isNotEmpty()) scopes[scope]?.let { ids = it }
        }
        if (ids.isNotEmpty() && !ctx.containsKey("allowed_company_ids")) ctx.put("allowed_company_ids", JSONArray(ids))
        return ctx
    }

    /** The web client's address of a record, opened in [companyId] when positive. */
    fun recordUrl(recordId: Int, companyId: Int, model: String): String {
        val cids = if (companyId > 0) "&cids=$companyId" else ""
        return if (profile.recordUrl == app.domain.RecordUrl.ODOO_PATH) "$baseUrl/odoo/$model/$recordId" + (if (companyId > 0) "?cids=$companyId" else "")
        else "$baseUrl/web#id=$recordId&model=$model&view_type=form$cids"
    }

    fun recordLink(recordId: Int, companyId: Int, model: String): String = recordUrl(recordId, companyId, model)

    /** The file-cache namespace of this server, database and user; null before a user is known. */
    fun cacheKey(): String? = if (uid > 0) "${baseUrl}|${db}|${uid}".hashCode().toUInt().toString(16) else null
    fun cacheNamespace(): String? = cacheKey()

    // ---- transport ----

    /**
     * Posts a JSON-RPC call to [path] and returns its result. [auth] sends the session cookies;
     * [context] adds this client's context to the params.
     */
    fun jsonRpc(path: String, params: JSONObject, useJson2: Boolean = false, auth: Boolean = true, context: Boolean = true, model: String? = null): Any? {
        if (context && !params.has("context")) params.put("context", JSONObject(context()))
        val body = JSONObject().put("jsonrpc", "2.0").put("method", "call").put("params", params).put("id", ids.incrementAndGet())
        val conn = try {
            URL(baseUrl + path).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw ApiException("BAD_URL", "The Odoo address is not valid.")
        }
        val session = if (auth) this.auth else null
        var sent = false
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = minOf(timeoutMs, 15_000)
            conn.readTimeout = timeoutMs
            conn.instanceFollowRedirects = false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "SynoRiaCapture/0.2 (Android)")
            if (session != null) {
                val cookies = session.cookies.toCookieHeader()
                if (cookies.isNotEmpty()) conn.setRequestProperty("Cookie", cookies)
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            sent = true
            val status = conn.responseCode
            if (session != null) {
                val setCookies = conn.headerFields.entries.filter { it.key.equals("Set-Cookie", true) }.flatMap { it.value }
                if (setCookies.isNotEmpty() && session.cookies.addSetCookies(setCookies)) session.onCookiesChanged()
            }
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (status in 300..399) {
                // A session that ended is answered with a redirect to the login page.
                if (session != null) throw loggedOut(session)
                throw ApiException("HTTP", "The server redirected the request (HTTP $status). Use the final https:// address of your Odoo.")
            }
            val root = try {
                JSONObject(text)
            } catch (e: JSONException) {
                if (status == 404) throw ApiException("BAD_URL", "")
                throw ApiException("HTTP", "The server did not return valid JSON (HTTP $status).", !sent)
            }
            val error = root.optJSONObject("error")
            if (error != null) {
                val data = error.optJSONObject("data") ?: JSONObject()
                val fault = OdooErrors.translateFault(data.optString("name"), data.optString("message", error.optString("message")),
                    error.optInt("code", status), session != null || uid > 0, model)
                if (session != null && fault.normalizedCode() == "LOGGED_OUT") session.onProblem(fault)
                throw fault
            }
            val result = root.opt("result")
            return if (result == JSONObject.NULL) null else result
        } catch (e: ApiException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw ApiException("TIMEOUT", "Odoo did not answer in time.", !sent)
        } catch (e: UnknownHostException) {
            throw ApiException("NETWORK", "Cannot find the server. Check the address and your internet connection.")
        } catch (e: IOException) {
            throw ApiException("NETWORK", "The connection dropped (${e.message ?: "I/O error"}).", !sent)
        } finally {
            conn.disconnect()
        }
    }

    /** A web client route called with this client's session; [route] must start with /web/. */
    fun postJson(route: String, params: JSONObject, useJson2: Boolean, auth: Boolean, context: Boolean, result: Boolean): Any? =
        jsonRpc(route, params, useJson2, auth, context)

    private fun loggedOut(session: SessionAuth): ApiException =
        ApiException("LOGGED_OUT", "").also { session.onProblem(it) }

    /** The access requests the diagnostics check for [models], one per record type. */
    fun capabilities(models: List<ModelInfo>): ArrayList<*> = ModelAccess.of(models)

    /** The signed-in user's id and name, as the server reports them. */
    fun user(): IdNameRecord = sessionInfo().let { IdNameRecord(it.uid, it.name) }

    companion object {
        private val ids = AtomicInteger()

        /** The session's live client (the connection manager's one), as TaskDispatcher 4 and 5 hand it out. */
        @JvmStatic
        fun create(): OdooClient = SessionManager.client()

        /** Java callers: [mask] bit 3 = limit, 4 = order, 5 = context left at their defaults. */
        @JvmStatic
        fun searchRead(client: OdooClient, model: String, domain: JSONArray, fields: List<String>, limit: Int, order: String?, context: JSONObject?, mask: Int): JSONArray =
            client.searchRead(model, domain, fields,
                if (mask and 8 != 0) 0 else limit,
                if (mask and 16 != 0) null else order,
                if (mask and 32 != 0) null else context)

        /** Java callers: [mask] bit 2 = args, 3 = kwargs left at their defaults. */
        @JvmStatic
        fun callKw(client: OdooClient, model: String, method: String, args: JSONArray?, kwargs: JSONObject?, mask: Int): Any? =
            client.callKw(model, method,
                if (mask and 4 != 0 || args == null) JSONArray() else args,
                if (mask and 8 != 0 || kwargs == null) JSONObject() else kwargs)

        /** Java callers: which of [requests] this user may create; [mask] bit 1 = every request enabled. */
        @JvmStatic
        fun checkAccess(client: OdooClient, requests: ArrayList<*>, enabledIds: Set<*>?, mask: Int): AccessResult =
            ModelAccess.buildAccessMap(client, requests, if (mask and 2 != 0) null else enabledIds, System.currentTimeMillis())
    }
}
