package app.ui

import app.capture.model.IdNameRecord
import app.capture.model.SessionManager
import app.domain.ModelCalls
import app.domain2.OdooFormClient
import app.odoo.sync.ContactSource
import org.json.JSONArray

/** The Odoo lookups OdooTask's bodies run on the IO dispatcher. */
internal object Coroutines {

    /**
     * Records of [model] whose name contains [name], as (id, model, name), at most 20; null when
     * Odoo could not be reached (told apart from an empty result).
     */
    fun lookup(model: String, name: String): List<Triple<Int, String, String>>? = runCatching {
        val found = ModelCalls.nameSearch(SessionManager.client(), model, name, JSONArray(), "ilike", 20, null)
            ?: JSONArray()
        (0 until found.length()).mapNotNull { i ->
            found.optJSONArray(i)?.let { Triple(it.optInt(0), model, it.optString(1)) }
        }
    }.getOrNull()

    /**
     * The choices of a relational field of [form]: records of [model] matching [query] within
     * [domain], through the form's own Odoo client when it has one.
     */
    fun fields(form: FormWidget, model: String, query: String, domain: JSONArray): Result<List<IdNameRecord>> = runCatching {
        (form.lastEvent ?: OdooFormClient(SessionManager.client())).nameSearch(model, query, domain, 20, "ilike")
    }

    /**
     * The contacts for the chat [channelId]: partners within [domain] whose name contains [query],
     * or, for a [ContactSource.REVERSE_LOOKUP], whose phone does.
     */
    fun run(source: ContactSource, query: String, channelId: String, domain: String): Result<List<IdNameRecord>> = runCatching {
        val filter = JSONArray(domain.ifBlank { "[]" })
        if (source == ContactSource.REVERSE_LOOKUP) filter.put(JSONArray().put("phone").put("ilike").put(query))
        OdooFormClient(SessionManager.client())
            .nameSearch("res.partner", if (source == ContactSource.REVERSE_LOOKUP) "" else query, filter, 20, "ilike")
    }
}
