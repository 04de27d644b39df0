package odoo

import app.capture.model.ApiException
import app.capture.model.OdooClient
import org.json.JSONArray

/** Reads records through [client]; with [strict] false, a model the server refuses reads as absent. */
class RecordReader(val client: OdooClient, val strict: Boolean) {

    /** The field names of [model], or null when the model is not available. */
    fun fieldsOf(model: String): Set<String>? = try {
        client.fieldsGet(model).keys().asSequence().toSet()
    } catch (e: ApiException) {
        if (strict) throw e
        null
    }

    /** The records of [model] that match [domain], with [fields], at most [limit], in [order]. */
    fun search(model: String, domain: JSONArray, fields: List<String>, limit: Int, order: String?): JSONArray =
        client.searchRead(model, domain, fields, limit, order)
}
