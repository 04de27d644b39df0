/*
 * Rebuilds a RecentPerson from short-keyed JSON; "n" and "at" are required, other fields default
 * to "" or 0, and ItemJsonParser exposes the same parse to Java callers.
 */
package app.util

import app.rules.RecentPerson
import org.json.JSONObject

fun recentPersonFromJson(json: JSONObject): RecentPerson? = runCatching {
    RecentPerson(
        name = json.getString("n"),
        phone = json.optString("p"),
        model = json.optString("m"),
        id = json.optInt("i"),
        how = json.optString("h"),
        at = json.getLong("at")
    )
}.getOrNull() // a malformed entry yields null

object ItemJsonParser {
    @JvmStatic fun fromJson(json: JSONObject): RecentPerson? = recentPersonFromJson(json)
}
