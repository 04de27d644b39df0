package app.json

import org.json.JSONArray

/** The argument shapes of Odoo's JSON-RPC calls. */
object OdooFormat {
    /** [value] as the one positional argument: [value]. */
    fun nest(value: Any?): JSONArray = JSONArray().put(value)

    /** A list of record ids. */
    fun idArray(vararg ids: Int): JSONArray = JSONArray().also { array -> ids.forEach { array.put(it) } }
}
