package app.rpc

import org.json.JSONArray

/** Positional arguments of an Odoo call. */
object RpcArgs {
    /** A JSON array of [values], in order: `array(array(7))` is Odoo's `[[7]]` id list. */
    @JvmStatic fun array(vararg values: Any?): JSONArray = OdooJson.jsonArray(*values)
}
