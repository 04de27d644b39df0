/*
 * Reads an array's strings, dropping empty ones; no array gives an empty list.
 */
package app.activity

import org.json.JSONObject

fun JSONObject.getStringList(name: String): List<String> {
    val arr = optJSONArray(name) ?: return emptyList()
    return List(arr.length()) { arr.optString(it) }.filter { it.isNotEmpty() }
}
