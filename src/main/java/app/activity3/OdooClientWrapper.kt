/*
 * Adapts an OdooClient to the ApiClient interface. Most calls pass straight to an OdooFormClient
 * built on the same client, while onchange and nameSearch go through ModelCalls together with the
 * settings object given at construction. onchange first loads the model's view bundle to widen the
 * field spec and collect the field names used in the arch. It then turns the raw response into an
 * OnchangeResult of values, an optional warning and the domains that pass validation. nameSearch
 * flattens the raw [id, name] rows into IdNameRecord values.
 */
package app.activity3

import app.capture.model.IdNameRecord
import app.capture.model.OdooClient
import app.domain.ModelCalls
import app.domain2.ApiClient
import app.domain2.DomainUtils
import app.domain2.FormParser
import app.domain2.OdooFormClient
import app.domain2.OnchangeResult
import app.domain2.ViewBundle
import app.menu.DialogMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * [ApiClient] that delegates plain calls to an [OdooFormClient] and runs onchange and
 * name search through [ModelCalls], passing [settings] along with each of those calls.
 */
class OdooClientWrapper(private val client: OdooClient, private val settings: JSONObject) : ApiClient {

    /**
     * Only onchange and nameSearch go through ModelCalls with settings; every other
     * call goes to this OdooFormClient, which wraps the same client.
     */
    private val delegate: ApiClient = OdooFormClient(client)

    override fun getDateFormat(): String? = delegate.getDateFormat()
    override fun getLangFormat(): String? = delegate.getLangFormat()
    override fun currentVersion(): IdNameRecord = delegate.currentVersion()
    override fun viewBundle(model: String): ViewBundle = delegate.viewBundle(model)

    override fun nameCreate(model: String, name: String): IdNameRecord = delegate.nameCreate(model, name)

    override fun onchangeRecord(
        model: String,
        id: Int,
        modelData: JSONObject,
        relatedChildTableIds: List<String>,
        fields: JSONObject
    ): OnchangeResult = delegate.onchangeRecord(model, id, modelData, relatedChildTableIds, fields)

    override fun onchange(
        model: String, currentModelData: JSONObject, relatedChildTableFieldNames: List<String>,
        fields: JSONObject
    ): OnchangeResult {
        // The bundle supplies both the field metadata used to widen the spec and the arch scanned
        // for view field names below.
        val bundle = delegate.viewBundle(model)
        val allFields = bundle.fields
        // Build a wide fieldSpec: every field that wasn't explicitly supplied gets a
        // spec (many2one / many2many ask for display_name, the rest an empty spec).
        val merged = JSONObject(fields.toString())
        for ((name, meta) in allFields) {
            // Specs already supplied by the caller win, so such a field keeps its entry unchanged.
            if (merged.has(name)) continue
            val type = meta.type
            if (type in skippedFieldTypes) continue
            if (FormParser.systemFields.contains(name)) continue
            // id and FormParser's system fields are never added, even when the bundle lists them.
            if (name == "id") continue
            // For example, a many2one partner_id becomes {"fields":{"display_name":{}}}, while a
            // char field gets {}.
            merged.put(name, if (type == "many2one" || type == "many2many")
                JSONObject().put("fields", JSONObject().put("display_name", JSONObject())) else JSONObject())
        }
        // Names of the fields referenced in the view arch.
        val viewFieldNames = Regex("<field\\b[^>]*>").findAll(bundle.arch)
            .mapNotNull { Regex("\\bname=\"([^\"]*)\"").find(it.value)?.groupValues?.get(1) }
            .toSet()
        // When ModelCalls returns null, the result has an empty value, no warning and no domains.
        val raw = ModelCalls.onchange(client, model, currentModelData, relatedChildTableFieldNames, merged, viewFieldNames, settings)
        val value = raw?.optJSONObject("value") ?: JSONObject()

        var warnings: DialogMessage? = null
        raw?.optJSONObject("warning")?.let { w ->
            // A warning.title of `false` / null counts as no title and falls back
            // to the "Odoo" default.
            val rawTitle = w.opt("title")?.toString()
                ?.takeIf { it != "null" && it != "false" }
            val title = rawTitle ?: "Odoo"
            val message = w.opt("message")?.toString().orEmpty()
            val msg = DialogMessage(title, message)
            // A warning whose message is blank is dropped even when it has a title, so warnings
            // stays null.
            if (!message.isBlank()) warnings = msg
        }
        val domains = mutableMapOf<String, List<Any?>>()
        raw?.optJSONObject("domain")?.let { d ->
            val keys = d.keys()
            while (keys.hasNext()) { val k = keys.next(); d.optJSONArray(k)?.let { arr ->
                val list = DomainUtils.jsonToList(arr)
                // A key is kept only when its value is a JSON array that DomainUtils accepts as a
                // domain; other keys are left out of domains.
                if (DomainUtils.isValidDomain(list)) domains[k] = list
            }}
        }
        return OnchangeResult(value, warnings, domains)
    }

    override fun nameSearch(model: String, query: String, newValue: JSONArray, categories: Int, categories2: String): List<IdNameRecord> {
        // ModelCalls takes categories2 ahead of categories. A null response gives an empty list.
        val raw = ModelCalls.nameSearch(client, model, query, newValue, categories2, categories, settings) ?: return emptyList()
        val out = mutableListOf<IdNameRecord>()
        // Rows that aren't arrays are skipped. A row's first element is read with getInt, which
        // throws if it isn't a number, and a missing name becomes an empty string.
        for (i in 0 until raw.length()) raw.optJSONArray(i)?.let { out += IdNameRecord(it.getInt(0), it.optString(1)) }
        return out
    }

    override fun readRecord(record: Int, model: String, resId: List<String>): JSONObject =
        delegate.readRecord(record, model, resId)

    override fun writeRecord(userId: Int, model: String, values: JSONObject) {
        delegate.writeRecord(userId, model, values)
    }

    override fun getDisplayNames(model: String, ids: Collection<Int>): Map<Int, String> =
        delegate.getDisplayNames(model, ids)

    override fun contextValues(): Map<String, Any?> = delegate.contextValues()

    companion object {
        // @JvmField exposes the set as a static field for Java callers. onchange leaves fields of
        // these types out of the widened spec.
        @JvmField
        val skippedFieldTypes = setOf(
            "one2many", "binary", "properties", "properties_definition",
            "reference", "json", "image", "serialized", "many2one_reference"
        )
    }
}
