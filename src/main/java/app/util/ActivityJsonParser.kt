/*
 * Rebuilds a TodayItem from its short-keyed JSON object; any exception from a missing required key
 * or an unknown enum name makes the whole result null.
 */
package app.util

import app.activity2.ActionKind
import app.activity2.TaskBucket
import app.activity2.TodayItem
import java.time.LocalDate
import org.json.JSONObject

fun todayItemFromJson(json: JSONObject): TodayItem? = runCatching {
    // Only "k", "kind" and "pa" must exist; others default to "" or 0, and "d" is parsed only at
    // exactly 10 characters, so an unparsable 10-character value nulls the item.
    TodayItem(
        key = json.getString("k"),
        kind = TaskBucket.valueOf(json.getString("kind")),
        title = json.optString("t"),
        subtitle = json.optString("s"),
        model = json.optString("m"),
        resId = json.optInt("i"),
        activityId = json.optInt("a"),
        phone = json.optString("p"),
        due = json.optString("d").takeIf { it.length == 10 }?.let(LocalDate::parse),
        daysLate = json.optInt("l"),
        primary = ActionKind.valueOf(json.getString("pa")),
        others = buildList {
            // One unknown action name here also nulls the item.
            json.optJSONArray("o")?.let { a -> // JSONArray does not implement List
                for (i in 0 until a.length()) add(ActionKind.valueOf(a.getString(i)))
            }
        },
        atMs = json.optLong("at"),
    )
}.getOrNull()
