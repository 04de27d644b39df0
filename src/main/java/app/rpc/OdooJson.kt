package app.rpc

import org.json.JSONArray
import org.json.JSONObject

/** JSON builders for Odoo RPC arguments: domains, value lists and field maps. */
object OdooJson {
    /** A JSONArray of [values], in order. */
    @JvmStatic fun jsonArray(vararg values: Any?): JSONArray = JSONArray().apply { values.forEach { put(it) } }

    /** A JSONObject of the [fields] pairs, in order. */
    @JvmStatic fun jsonObject(vararg fields: Pair<String, Any?>): JSONObject =
        JSONObject().apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
}
