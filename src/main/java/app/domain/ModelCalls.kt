/*
 * Wraps remote model calls made through an OdooClient, and parses server version data into
 * OdooVersion. Each method builds positional args and kwargs with jsonArray/jsonObject, sends one
 * or more client.call requests, and casts the untyped result, falling back to null or an empty
 * container when the shape differs. checkAccess and onchange branch on client.profile (its version
 * and onchange mode), so the profile must be filled in before they are called. formattedReadGroup
 * reshapes each returned row: measure keys lose their aggregate suffix, and each row gets its own
 * __domain.
 */
package app.domain

import app.capture.model.ApiException
import app.capture.model.OdooClient
import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils.jsonArray
import outbox.DraftUtils.jsonObject

object ModelCalls {

    // Tries `has_access` and `check_access_rights` in a version-dependent order; when the method does
    // not exist on the server, the other call is tried.
    @JvmStatic
    fun checkAccess(model: String, client: OdooClient): Boolean? {
        // Holds the most recent ApiException so that, when both call forms fail because the method
        // is missing, the loop can end by rethrowing it.
        var lastError: ApiException? = null
        val version = client.profile.version
        // The version is packed as major*100+minor. For example, 17.0 gives 1700, so
        // check_access_rights is tried first, while 18.0 gives 1800, so has_access goes first. A
        // null version also takes the check_access_rights-first order.
        val callOrder = if (version != null && version.major * 100 + version.minor >= 1800) listOf(true, false) else listOf(false, true)
        for (wrapInArray in callOrder) {
            try {
                val result = if (wrapInArray) {
                    // has_access receives an empty id array followed by the operation name.
                    client.call(model, "has_access", args = jsonArray(JSONArray(), "create"))
                } else {
                    client.call(
                        model, "check_access_rights",
                        args = jsonArray("create"),
                        kwargs = jsonObject("raise_exception" to false),
                    )
                }
                // Any result that is not a Boolean counts as access granted.
                return result as? Boolean ?: true
            } catch (e: ApiException) {
                lastError = e
                // Returns null, which is distinct from true and false, and does not try the other
                // call form.
                if (e.normalizedCode() == "UNSUPPORTED_MODULE") return null
                // AttributeError — retry with the OTHER call form
                if ("AttributeError" in e.detail && "does not exist" in e.detail) continue
                // Any other API error propagates at once, without trying the remaining form.
                throw e
            }
        }
        // Reached only when every form failed with the missing-method error, so lastError is set.
        // The fallback exception would apply only if callOrder were empty.
        throw lastError ?: ApiException("UNKNOWN", "Could not check the access rights.")
    }

    fun nameSearch(
        client: OdooClient,
        model: String,
        searchTerm: String,
        domain: JSONArray?,
        operator: String?,
        limit: Int,
        context: JSONObject?,
    ): JSONArray? {
        val r = client.call(
            model, "name_search",
            args = jsonArray(searchTerm, domain, operator, limit),
            kwargs = if (context != null) jsonObject("context" to context) else JSONObject(),
        )
        // A result that is not an array yields null rather than an empty array.
        return r as? JSONArray
    }

    fun onchange(
        client: OdooClient,
        model: String,
        values: JSONObject,
        triggerFields: List<String>,
        fieldsSpec: JSONObject,
        presentFields: Set<String>,
        context: JSONObject? = null,
        ids: List<Int> = emptyList(),
    ): JSONObject? {
        val profile = client.profile
        val ctxKwargs = if (context != null) jsonObject("context" to context) else JSONObject()

        // Without specification support: the last argument flags with "1" every field that is present
        // or triggered the change
        if (profile.onchange != OnchangeSpec.SPEC) {
            // Maps every spec key to "1" when it is present or a trigger, else to "". For example,
            // presentFields {name}, trigger [stage_id] and spec keys name, email, stage_id give
            // {name:"1", email:"", stage_id:"1"}.
            val nonReadonly = JSONObject()
            for (key in fieldsSpec.keys()) {
                nonReadonly.put(key, if (key in presentFields || key in triggerFields) "1" else "")
            }
            var vals = values
            var client17Defaults: JSONObject? = null
            // Empty values, no triggers and no record ids mark the first onchange. Only then are
            // server defaults fetched.
            if (values.length() == 0 && triggerFields.isEmpty() && ids.isEmpty()) {
                // first onchange: fetch the defaults from the server
                val defaults = client.call(
                    model, "default_get",
                    args = jsonArray(JSONArray(fieldsSpec.keys().asSequence().toList())),
                    kwargs = ctxKwargs,
                )
                // The default_get result becomes the starting values only when it is a JSON
                // object; otherwise onchange starts from an empty object.
                if (defaults is JSONObject) client17Defaults = defaults
                vals = client17Defaults ?: JSONObject()
            }
            val result = client.call(
                model, "onchange",
                args = jsonArray(JSONArray(ids), vals, JSONArray(triggerFields), nonReadonly),
                kwargs = ctxKwargs,
            ) as? JSONObject ?: JSONObject()
            // Defaults fill only the keys that the onchange "value" lacks, so values computed by
            // onchange win. For example, defaults {a:1,b:2} and value {a:5} give {a:5,b:2}. The
            // "value" object is created when it is missing.
            if (client17Defaults != null && client17Defaults.length() > 0) {
                val valuesOut = result.optJSONObject("value") ?: JSONObject().also { result.put("value", it) }
                val keys = client17Defaults.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    if (!valuesOut.has(k)) valuesOut.put(k, client17Defaults.get(k))
                }
            }
            return result
        }
        // Specification-based onchange
        return client.call(
            model, "onchange",
            args = jsonArray(JSONArray(ids), values, JSONArray(triggerFields), fieldsSpec),
            kwargs = ctxKwargs,
        ) as? JSONObject
    }

    /**
     * Tries the web_version array first and falls back to the version string. Returns null when
     * neither yields a positive major.
     */
    fun parseVersion(versionString: String?, webVersionArray: JSONArray?): OdooVersion? {
        // prefer the web_version array
        if (webVersionArray != null && webVersionArray.length() >= 2) {
            val majorRaw = webVersionArray.opt(0)
            val (major, isSaas) = when (majorRaw) {
                is Number -> majorRaw.toInt() to false
                is String -> {
                    val s = majorRaw.trim()
                    // For example, "saas~17.2" becomes "17.2", then "17", so major is 17 and
                    // isSaas is true. A non-numeric major becomes 0.
                    s.removePrefix("saas~").substringBefore('.').toIntOrNull().let {
                        (it ?: 0) to s.startsWith("saas~")
                    }
                }
                else -> 0 to false
            }
            val minorRaw = webVersionArray.opt(1)
            // A numeric minor is used directly, and a string minor is parsed; an unparsable minor
            // becomes 0.
            val minor = when (minorRaw) {
                is Number -> minorRaw.toInt()
                else -> webVersionArray.optString(1).toIntOrNull() ?: 0
            }
            // A major of 0, from an unparsable or missing entry, skips the array result and falls
            // through to the string pattern.
            if (major > 0) {
                // Index 3 holds the release state and defaults to "final". An 'e' in the index 5
                // entry, or "+e" in the version string, sets enterprise.
                val releaseState = webVersionArray.optString(3).ifBlank { "final" }
                val variant = webVersionArray.optString(5)
                return OdooVersion(
                    major, minor, isSaas,
                    enterprise = 'e' in variant || "+e" in (versionString ?: ""),
                    level = releaseState,
                    raw = versionString ?: "",
                )
            }
        }
        // fall back to version_info
        val m = OdooVersion.pattern.matchAt((versionString ?: "").trim(), 0) ?: return null
        // The pattern must match at the start of the trimmed string. A non-empty group 1 sets
        // isSaas, and groups 2 and 3 give major and minor.
        val major = m.groupValues[2].toInt()
        if (major <= 0) return null
        return OdooVersion(
            major = major,
            minor = m.groupValues[3].toInt(),
            saas = m.groupValues[1].isNotEmpty(),
            enterprise = "+e" in (versionString ?: ""),
            level = "final",
            raw = (versionString ?: "").trim(),
        )
    }

    fun readGroup(
        client: OdooClient,
        model: String,
        domain: JSONArray,
        fields: List<String>,
        groupby: List<String>,
        context: JSONObject?,
    ): JSONArray {
        // With lazy false the server groups by all groupby fields at once rather than only the
        // first.
        val kwargs = jsonObject("lazy" to false)
        if (context != null) kwargs.put("context", context)
        val result = client.call(
            model, "read_group",
            args = jsonArray(domain, JSONArray(fields), JSONArray(groupby)),
            kwargs = kwargs,
        )
        // A result that is not an array yields an empty array, so callers can iterate without a
        // null check.
        return result as? JSONArray ?: JSONArray()
    }

    fun formattedReadGroup(
        client: OdooClient,
        model: String,
        domain: JSONArray,
        measures: List<String>,
        groupby: List<String>,
        context: JSONObject?,
    ): JSONArray {
        // A measure without an aggregate gets ":sum". For example, [amount, hours:avg] gives
        // ["__count", "amount:sum", "hours:avg"].
        val specs = listOf("__count") + measures.map { if (':' in it) it else "$it:sum" }
        val kw = JSONObject()
        if (context != null) kw.put("context", context)
        val raw = (client.call(
            model, "formatted_read_group",
            args = jsonArray(domain, JSONArray(groupby), JSONArray(specs)),
            kwargs = kw,
        ) as? JSONArray) ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until raw.length()) {
            val row = raw.optJSONObject(i) ?: continue
            val normalized = JSONObject()
            for (key in row.keys()) {
                when {
                    // Extra-domain and fold keys are dropped from the output row; __extra_domain
                    // is still read below to build the row domain.
                    key == "__extra_domain" || key == "__extra_domains" || key == "__fold" -> {}
                    key == "__count" -> normalized.put("__count", row.get(key))
                    // Only these four suffixes are stripped, for example "amount:sum" becomes
                    // "amount"; other keys are copied unchanged.
                    key.endsWith(":sum") || key.endsWith(":avg") || key.endsWith(":max") || key.endsWith(":min") ->
                        normalized.put(key.substringBefore(':'), row.get(key))
                    else -> normalized.put(key, row.get(key))
                }
            }
            val rowDomain = JSONArray()
            // Each row gets a fresh copy of the base domain so that appending the row's extra
            // terms never changes the caller's domain or another row's domain.
            for (j in 0 until domain.length()) rowDomain.put(domain.get(j))
            val extra = row.optJSONArray("__extra_domain")
            if (extra != null) {
                for (j in 0 until extra.length()) rowDomain.put(extra.get(j))
            }
            normalized.put("__domain", rowDomain)
            out.put(normalized)
        }
        return out
    }
}
