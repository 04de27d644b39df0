package app.domain2

import app.capture.model.IdNameRecord
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Odoo calls that the form screens make, so a screen can be driven by any client.
 */
interface ApiClient {
    /** The signed-in user's id and name. */
    fun currentVersion(): IdNameRecord

    fun viewBundle(model: String): ViewBundle

    fun onchangeRecord(model: String, id: Int, values: JSONObject, changedFields: List<String>, context: JSONObject): OnchangeResult

    fun getDateFormat(): String?

    fun contextValues(): Map<String, Any?>

    fun onchange(model: String, values: JSONObject, changedFields: List<String>, context: JSONObject): OnchangeResult

    fun getLangFormat(): String?

    /** The date format already read ([getLangFormat]), for the generated form's first paint. */
    fun currentFile(): String? = getLangFormat()

    fun getDisplayNames(model: String, ids: Collection<Int>): Map<Int, String>

    fun nameSearch(model: String, query: String, domain: JSONArray, limit: Int, operator: String): List<IdNameRecord>

    fun readRecord(id: Int, model: String, fields: List<String>): JSONObject

    fun nameCreate(model: String, name: String): IdNameRecord

    fun writeRecord(id: Int, model: String, values: JSONObject)
}
