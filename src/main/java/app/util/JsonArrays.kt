package app.util

import org.json.JSONArray

/** A JSONArray of [values], in order (as Odoo domains and argument lists are written). */
fun jsonArray(vararg values: Any?): JSONArray = JSONArray().apply { values.forEach { put(it) } }
