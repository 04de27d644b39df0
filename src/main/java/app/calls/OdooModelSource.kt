/*
 * Adapts an OdooClient to LookupSource: lookupKeys returns a model's field names, and postBatch
 * runs searchRead with a context chosen by includeArchived.
 */
package app.calls

import app.capture.model.ApiException
import app.capture.model.OdooClient
import app.company.CompanyContext
import org.json.JSONArray
import org.json.JSONObject

/** Backed by a real Odoo client. */
class OdooModelSource(
    private val client: OdooClient,
    private val includeArchived: Boolean
) : LookupSource {

    override fun lookupKeys(model: String): Set<String>? {
        try {
            return client.getFields(model).keys().asSequence().toSet()
        } catch (e: ApiException) {
            // A missing module or missing record yields null rather than an error, and any other
            // API failure propagates.
            if (e.normalizedCode().equals("UNSUPPORTED_MODULE") ||
                e.normalizedCode().equals("MISSING_RECORD")
            ) {
                return null
            }
            throw e
        }
    }

    override fun postBatch(
        model: String,
        domain: JSONArray,
        fields: List<String>?,
        limit: Int,
        order: String?
    ): JSONArray {
        // Without archived records the company all-scope context is used. With them, active_test
        // is false so archived records match, and mco_scope is added only while a company context
        // is active.
        val scope: JSONObject? = if (!includeArchived) CompanyContext.allScopeJson() else {
            val base = JSONObject().put("active_test", false)
            if (CompanyContext.isActive()) JSONObject(base.toString()).put("mco_scope", "every") else base
        }
        // A null field list is sent as an empty list.
        return client.searchRead(model, domain, fields ?: emptyList(), limit, order, scope)
    }
}
