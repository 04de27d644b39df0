/*
 * Same rule as getStringField: missing, JSON null and false give an empty string.
 */
package app.activity

import org.json.JSONObject

fun JSONObject.getNonNullString(name: String): String {
    val value = opt(name)
    return if (value == null || value == JSONObject.NULL || value == false) "" else value.toString()
}
