package app.util

import app.rpc.OdooJson
import org.json.JSONArray

/** OdooJson.jsonArray as a top-level function: a JSONArray of [values], in order. */
fun jsonArray(vararg values: Any?): JSONArray = OdooJson.jsonArray(*values)
