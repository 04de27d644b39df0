/*
 * Implements ApiClient on top of an OdooClient: it turns form-view, onchange, name lookup and
 * write requests into Odoo calls and caches the results. A view bundle comes from
 * AccessibilityHelper under cacheKey(model). Failing that, MemoryCache builds it with a
 * ViewLoader, which reads FileCache or calls fetchViewBundle; that method hands the payload to
 * parseViewBundle and can store the bundle in memory and the payload on disk. parseViewBundle also
 * records each model's arch field names in fieldCache, which both onchange paths read to limit the
 * fields they send. Most MemoryCache keys include sessionKey(), and writes drop cached display
 * names and suggestions.
 */
package app.domain2

import app.activity.getNonNullString
import app.cache.FileCache
import app.cache.MemoryCache
import app.calls.OdooTask
import app.capture.model.ApiException
import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.domain.ModelCalls
import app.domain.ViewApi
import app.menu.DialogMessage
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils

internal class OdooFormClient(
    val client: OdooClient
) : ApiClient {
    /**
     * Connects first when uid is 0, so the returned record carries the logged-in uid and user name
     * rather than a zero uid.
     */
    override fun currentVersion(): IdNameRecord {
        if (client.uid == 0) {
            client.connect()
        }
        return IdNameRecord(client.uid, client.userName)
    }
    /**
     * Maps a model to the name attributes of the field tags in its form arch. parseViewBundle
     * fills it, and onchangeRecord and onchangeWithFields read it under a lock on the map itself.
     */
    val fieldCache = HashMap<String, Set<String>>()

    /**
     * Returns the AccessibilityHelper bundle for cacheKey(model) when present. Otherwise
     * MemoryCache computes one with a mode-0 ViewLoader, under a key built from sessionKey(), the
     * profile id and the model.
     */
    override fun viewBundle(model: String): ViewBundle {
        AccessibilityHelper.get(cacheKey(model))?.let { return it }
        return MemoryCache.getOrCompute(
            "views|${sessionKey()}|${client.profile.id}|$model",
            ViewLoader(this, model, 0)
        ) as ViewBundle
    }

    override fun onchangeRecord(
        model: String,
        id: Int,
        values: JSONObject,
        changedFields: List<String>,
        context: JSONObject
    ): OnchangeResult {
        // Uses the cached field names once parseViewBundle has run for this model. Otherwise it
        // scans the arch of the AccessibilityHelper bundle, and with no bundle it sends an empty
        // set. A tag without a name attribute adds "" to the set.
        val fieldNames: Set<String> =
            synchronized(fieldCache) { fieldCache[model] }
                ?: (
                    AccessibilityHelper.get(cacheKey(model))?.let { bundle ->
                        Regex("<field\\b[^>]*>").findAll(bundle.arch).map { match ->
                            Regex("\\bname\\s*=\\s*\"([^\"]*)\"").find(match.value)?.groupValues?.get(1).orEmpty()
                        }.toSet()
                    } ?: emptySet()
                )
        // Passes listOf(id) so the onchange is computed for that existing record.
        return parseOnchangeResult(
            ModelCalls.onchange(client, model, values, changedFields, context, fieldNames, null, listOf(id))
        )
    }

    /**
     * Reuses the date format stored under the language cache key, passing a one-hour limit to
     * MemoryCache.get, and queries res.lang only when nothing is returned.
     */
    override fun getDateFormat(): String? {
        val cacheKey = langCacheKey() ?: return null
        val memory =
            MemoryCache.get(60 * 60 * 1000L, cacheKey) as String? ?: run {
                val value =
                    try {
                        val record =
                            client.searchRead(
                                model = "res.lang",
                                domain = DraftUtils.jsonArray(
                                    DraftUtils.jsonArray("code", "=", client.context()["lang"].toString())
                                ),
                                fields = listOf<String>("date_format"),
                                limit = 1,
                                context = JSONObject().put("active_test", false)
                            )
                        record.optJSONObject(0)?.getNonNullString("date_format").orEmpty()
                    } catch (error: ApiException) {
                        ""
                    }
                MemoryCache.put(value, cacheKey)
                value
            }
        return memory.ifEmpty { null }
    }

    override fun contextValues(): Map<String, Any?> = client.context()

    override fun onchange(
        model: String,
        values: JSONObject,
        changedFields: List<String>,
        context: JSONObject
    ): OnchangeResult {
        // A request with values or changed fields goes to the server uncached; only the empty
        // defaults request is cached.
        if (values.length() != 0 || changedFields.isNotEmpty()) {
            return onchangeWithFields(model, values, changedFields, context)
        }
        // The key separates sessions, models, contexts (by hash of their JSON text) and allowed
        // company sets for 5 minutes; two contexts with different JSON text get different keys.
        val key = "defaults|${sessionKey()}|$model|${context.toString().hashCode()}|${client.context()["allowed_company_ids"]}"
        val cached = MemoryCache.get(5 * 60 * 1000L, key) as OnchangeResult?
        // Callers get their own copy of the cached value object.
        if (cached != null) {
            return OnchangeResult(JSONObject(cached.value.toString()), cached.warning, cached.domains)
        }
        // On a miss, MemoryCache computes the result with an OdooTask built from these arguments,
        // and the result is copied the same way before it is returned.
        val computed =
            MemoryCache.getOrCompute(key, OdooTask(key, this, model, values, changedFields, context)) as OnchangeResult
        return OnchangeResult(JSONObject(computed.value.toString()), computed.warning, computed.domains)
    }

    /**
     * Only reads the entry filled by getDateFormat and never queries, so it returns null until
     * that has run, and also when the stored format is empty.
     */
    override fun getLangFormat(): String? {
        val cacheKey = langCacheKey() ?: return null
        return (MemoryCache.get(60 * 60 * 1000L, cacheKey) as String?)?.takeIf { it.isNotEmpty() }
    }

    override fun getDisplayNames(model: String, ids: Collection<Int>): Map<Int, String> {
        // Only the first 100 distinct ids are resolved; for 150 distinct ids, the last 50 get no
        // entry in the map.
        val requested = ids.distinct().take(100)
        if (requested.isEmpty()) return emptyMap()
        val values = HashMap<Int, String>()
        val missing = mutableListOf<Int>()
        // Each id has its own 15-minute entry, so a partial hit reads only the missing ids from
        // the server.
        requested.forEach { id ->
            val cached = MemoryCache.get(15 * 60 * 1000L, "name|${sessionKey()}|$model|$id") as String?
            if (cached != null) values[id] = cached else missing.add(id)
        }
        if (missing.isNotEmpty()) {
            val records = client.read(model, missing, listOf<String>("display_name"))
            for (i in 0 until records.length()) {
                val item = records.optJSONObject(i) ?: continue
                // Ids come from the read response, so ids the server doesn't return are absent
                // from the map. Blank names are returned but not cached, so they are read again on
                // the next call.
                val id = item.optInt("id")
                val name = item.getNonNullString("display_name")
                values[id] = name
                if (name.isNotBlank()) MemoryCache.put(name, "name|${sessionKey()}|$model|$id")
            }
        }
        return values
    }

    override fun nameSearch(
        model: String,
        query: String,
        domain: JSONArray,
        limit: Int,
        operator: String
    ): List<IdNameRecord> {
        // The key uses the trimmed lowercase query, so "Box " and "box" share an entry, although
        // the server receives the query as given.
        val normalizedQuery = query.trim().lowercase()
        val key = "suggest|${sessionKey()}|$model|$domain|$limit|$operator|$normalizedQuery"
        // Lists for a blank query are kept 5 minutes, typed queries 1 minute.
        val ttl = if (query.isBlank()) 5 * 60 * 1000L else 60_000L
        (MemoryCache.get(ttl, key) as List<IdNameRecord>?)
            ?.let { return it }
        // A null result returns an empty list without caching it. Rows that aren't arrays are
        // skipped; each other row gives the id from index 0 and the name from index 1.
        val result = ModelCalls.nameSearch(client, model, query, domain, operator, limit, context = null)
            ?: return emptyList()
        val list = (0 until result.length()).map<Int, IdNameRecord?> { index ->
            result.optJSONArray(index)?.let { IdNameRecord(it.getInt(0), it.optString(1)) }
        }.filterNotNull()
        MemoryCache.put(list, key)
        return list
    }

    override fun readRecord(
        id: Int,
        model: String,
        fields: List<String>
    ): JSONObject {
        // Duplicate field names are dropped before the read; an empty response raises
        // MISSING_RECORD.
        return client.read(model, listOf<Int>(id), fields.distinct()).optJSONObject(0)
            ?: throw ApiException("MISSING_RECORD", "")
    }

    override fun nameCreate(model: String, name: String): IdNameRecord {
        // Creates the record from the trimmed name; a response that isn't an array raises
        // USER_ERROR.
        val result = client.call(
            model = model,
            method = "name_create",
            args = DraftUtils.jsonArray(name.trim()),
            kwargs = JSONObject(),
            write = true
        ) as? JSONArray ?: throw ApiException("USER_ERROR", "Odoo did not create \"${name.trim()}\".")
        // Drops every cached suggestion list so the new record can appear in the next nameSearch;
        // a blank returned label falls back to the trimmed name.
        MemoryCache.removeKeysContaining("suggest|")
        return IdNameRecord(result.getInt(0), result.optString(1).ifBlank { name.trim() })
    }

    override fun writeRecord(id: Int, model: String, values: JSONObject) {
        client.call(
            model = model,
            method = "write",
            args = DraftUtils.jsonArray(DraftUtils.jsonArray(id), values),
            kwargs = JSONObject(),
            write = true
        )
        // Clears every cached display name and suggestion, not only this record's, so later
        // getDisplayNames and nameSearch calls query the server again.
        MemoryCache.removeKeysContaining("name|")
        MemoryCache.removeKeysContaining("suggest|")
    }

    /**
     * Resolves field names the same way as onchangeRecord but passes no record ids.
     */
    fun onchangeWithFields(
        model: String,
        values: JSONObject,
        changedFields: List<String>,
        context: JSONObject
    ): OnchangeResult {
        val fieldNames: Set<String> =
            synchronized(fieldCache) { fieldCache[model] }
                ?: (
                    AccessibilityHelper.get(cacheKey(model))?.let { bundle ->
                        Regex("<field\\b[^>]*>").findAll(bundle.arch).map { match ->
                            Regex("\\bname\\s*=\\s*\"([^\"]*)\"").find(match.value)?.groupValues?.get(1).orEmpty()
                        }.toSet()
                    } ?: emptySet()
                )
        return parseOnchangeResult(
            ModelCalls.onchange(client, model, values, changedFields, context, fieldNames)
        )
    }

    /**
     * Picks get_views or fields_view_get from the profile's view API. A null or non-object
     * response becomes an empty payload, which parseViewBundle rejects with UNSUPPORTED_MODULE.
     */
    fun fetchViewBundle(model: String, cache: Boolean): ViewBundle {
        val profile = client.profile
        var payload: JSONObject =
            when (profile.viewApi) {
                ViewApi.GET_VIEWS -> (
                    client.call(
                        model = model,
                        method = "get_views",
                        args = DraftUtils.jsonArray(
                            DraftUtils.jsonArray(
                                DraftUtils.jsonArray(false, "form")
                            )
                        ),
                        kwargs = DraftUtils.jsonObject("options" to JSONObject())
                    ) as? JSONObject
                ) ?: JSONObject()
                else -> {
                    // fields_view_get returns arch, view_id and fields at top level. These are
                    // rebuilt under views.form and models.<model> so one parser handles both APIs.
                    val legacy =
                        client.call(
                            model = model,
                            method = "fields_view_get",
                            args = DraftUtils.jsonArray(false, "form")
                        ) as? JSONObject
                    if (legacy == null) {
                        JSONObject()
                    } else {
                        // Reshape the legacy response into the get_views layout.
                        JSONObject()
                            .put(
                                "views",
                                JSONObject().put(
                                    "form",
                                    JSONObject()
                                        .put(
                                            "arch",
                                            legacy.opt("arch").let {
                                                // A null or false arch becomes "", so parsing fails
                                                // with UNSUPPORTED_MODULE rather than keeping the
                                                // text "false".
                                                if (it != null && it != JSONObject.NULL && it != false) it.toString() else ""
                                            }
                                        )
                                        .put("id", legacy.optInt("view_id"))
                                )
                            )
                            .put("models", JSONObject().put(model, legacy.optJSONObject("fields") ?: JSONObject()))
                    }
                }
            }
        val bundle = parseViewBundle(model, payload)
        // Stores only after parsing succeeded. The disk payload is tagged with oqc_profile, which
        // ViewLoader compares with the current profile before reusing it.
        if (cache) {
            AccessibilityHelper.put(cacheKey(model), bundle)
            FileCache.write(client.cacheNamespace(), "views", model, payload.put("oqc_profile", profile.id))
        }
        return bundle
    }

    fun parseViewBundle(model: String, payload: JSONObject): ViewBundle {
        val views = payload.optJSONObject("views")
        val form = views?.optJSONObject("form")
        // Odoo can send false for a missing value, so false is handled like a missing arch.
        val arch = form?.opt("arch").let {
            if (it != null && it != JSONObject.NULL && it != false) it.toString() else ""
        }
        if (form == null || arch.isBlank()) {
            throw ApiException("UNSUPPORTED_MODULE", "$model has no form view available.")
        }
        val modelsFields = payload.optJSONObject("models")?.optJSONObject(model)
        // Uses models.<model>.fields when it is an object whose type entry isn't a string, else
        // models.<model> itself. This lets a real field named fields, whose definition has a
        // string type, be read as a field and not as the wrapper.
        val metadata =
            modelsFields?.optJSONObject("fields")
                ?.takeIf { it.opt("type") !is String }
                ?: modelsFields
        form.optInt("id")
        // Collects the name attribute of each field tag; <field name="partner_id" widget="x"/>
        // yields partner_id.
        val archFields = Regex("<field\\b[^>]*>").findAll(arch).map { match ->
            Regex("\\bname\\s*=\\s*\"([^\"]*)\"").find(match.value)?.groupValues?.get(1).orEmpty()
        }.toSet()
        var fields: LinkedHashMap<String, FieldDef> =
            if (metadata == null) {
                LinkedHashMap()
            } else {
                // Each metadata entry that is an object becomes a FieldDef, kept in key order.
                // type defaults to char and label to the field name, searchable stays true unless
                // store is present and false, and size is kept only when positive.
                metadata.keys().asSequence().mapNotNull { name ->
                    val item = metadata.optJSONObject(name) ?: return@mapNotNull null
                    // Selection pairs take index 0 and 1 as strings; entries that aren't arrays
                    // are dropped.
                    val selection = item.optJSONArray("selection")?.let { choices ->
                        (0 until choices.length()).mapNotNull { index ->
                            choices.optJSONArray(index)?.let { choice -> choice.opt(0).toString() to choice.opt(1).toString() }
                        }
                    }.orEmpty()
                    // A blank string or an empty array becomes null; other arrays go through
                    // DomainUtils.jsonToList.
                    val domain = when (val value = item.opt("domain")) {
                        is String -> value.takeIf { it.isNotBlank() }
                        is JSONArray ->
                            value.takeIf { it.length() != 0 }
                                ?.let { DomainUtils.jsonToList(it) }
                        else -> null
                    }
                    name to FieldDef(
                        name = name,
                        type = item.getNonNullString("type").ifEmpty { "char" },
                        label = item.getNonNullString("string").ifEmpty { name },
                        required = item.optBoolean("required", false),
                        readonly = item.optBoolean("readonly", false),
                        comodel = item.getNonNullString("relation").takeIf { it.length > 0 },
                        selection = selection,
                        defaultValue = domain,
                        searchable = if (item.has("store")) item.optBoolean("store", true) else true,
                        domain = item.getNonNullString("help").takeIf { !it.isBlank() },
                        size = (item.opt("size") as? Number)?.toInt()?.takeIf { it > 0 }
                    )
                }.toMap(LinkedHashMap())
            }
        // Applicants can be created without picking a candidate first.
        if (model == "hr.applicant") {
            val candidate = fields["candidate_id"]
            if (candidate != null && candidate.required) {
                // Copies the map before replacing the entry, and rebuilds the FieldDef with
                // required false and every other property unchanged.
                fields = LinkedHashMap(fields)
                fields["candidate_id"] =
                    FieldDef(
                        name = candidate.name,
                        type = candidate.type,
                        label = candidate.label,
                        required = false,
                        readonly = candidate.readonly,
                        comodel = candidate.comodel,
                        selection = candidate.selection,
                        defaultValue = candidate.defaultValue,
                        searchable = candidate.searchable,
                        domain = candidate.domain,
                        size = candidate.size
                    )
            }
        }
        // Checked after the hr.applicant change, so a model without field metadata fails here and
        // fieldCache keeps its previous entry.
        if (fields.isEmpty()) {
            throw ApiException("UNSUPPORTED_MODULE", "$model sent no field definitions.")
        }
        // fieldCache is written only for a bundle that passed every check above.
        synchronized(fieldCache) {
            fieldCache[model] = archFields
        }
        return ViewBundle(model, arch, fields, client.profile.archDialect)
    }

    /**
     * A change of url, db, uid, version code, profile or model gives a different key, so no bundle
     * is reused across them.
     */
    fun cacheKey(model: String): String =
        "${client.url}|${client.db}|${client.uid}|c${client.versionCode}|${client.profile.id}|$model"

    /**
     * Falls back to the URL when the client has no cache namespace.
     */
    fun sessionKey(): String = client.cacheNamespace() ?: client.url

    fun langCacheKey(): String? {
        // A missing, blank or "false" language returns null, which makes both format getters
        // return null.
        val lang = client.context()["lang"]?.toString()?.takeUnless {
            it.isBlank() || it == "false"
        } ?: return null
        return "langfmt|${sessionKey()}|$lang"
    }

    companion object {
        /**
         * A null payload yields an empty value, no warning and no domains.
         */
        fun parseOnchangeResult(payload: JSONObject?): OnchangeResult {
            val value = payload?.optJSONObject("value") ?: JSONObject()
            val warning =
                payload?.optJSONObject("warning")?.let { item ->
                    val title = item.getNonNullString("title").ifBlank { "Odoo" }
                    val message = item.getNonNullString("message")
                    if (message.isBlank()) null else DialogMessage(title, message)
                }
            val domains = LinkedHashMap<String, List<Any?>>()
            // Keeps, in key order, only entries whose value is a JSON array that
            // DomainUtils.isValidDomain accepts.
            payload?.optJSONObject("domain")
                ?.let { items ->
                    items.keys().forEach { key ->
                        items.optJSONArray(key)?.let { array ->
                            val domain = DomainUtils.jsonToList(array)
                            if (DomainUtils.isValidDomain(domain)) domains[key] = domain
                        }
                    }
                }
            return OnchangeResult(value, warning, domains)
        }
    }
}
