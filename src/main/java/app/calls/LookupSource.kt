package app.calls

import org.json.JSONArray

/** Where a number lookup reads Odoo: the fields of a model and batches of matching records. */
interface LookupSource {
    /** Field names of [model], or null when the model is not there (module missing). */
    fun lookupKeys(model: String): Set<String>?

    /** search_read of [model]; null [fields] reads every field. */
    fun postBatch(model: String, domain: JSONArray, fields: List<String>?, limit: Int, order: String?): JSONArray
}
