/*
 * Reads JSON fields leniently: missing, null or unparsable values become 0 or empty strings.
 */
package app.activity

import org.json.JSONObject

fun JSONObject.getIntField(name: String): Int {
    val value = opt(name)
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}

fun JSONObject.getStringField(name: String): String {
    val value = opt(name)
    // Boolean false also becomes empty; true becomes "true".
    return if (value == null || value == JSONObject.NULL || value == false) "" else value.toString()
}
