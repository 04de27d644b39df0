/*
 * Decodes a record from its short-key JSON object. Keys k, m and id are required: getString and
 * getInt throw JSONException when they are missing, and valueOf throws IllegalArgumentException
 * when k names no RecordKind constant. Every other key is optional and falls back to the opt
 * defaults of org.json.
 */
package app.odoo.sync

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Decodes a [CtxRecord] from its short-key JSON form. */
object ActivityParser {
    /**
     * amount and probability become null only when their key is absent or JSON null. A missing "o"
     * reads as true. The "mb" list passes through toSet, so duplicate matches collapse.
     */
    @Throws(JSONException::class)
    fun parseActivity(o: JSONObject) = CtxRecord(
        kind = RecordKind.valueOf(o.getString("k")), model = o.getString("m"), id = o.getInt("id"),
        title = o.optString("t"), subtitle = o.optString("s"), stage = o.optString("st"),
        partnerId = o.optInt("p"), partnerName = o.optString("pn"),
        companyId = o.optInt("c"), companyName = o.optString("cn"),
        priority = o.optInt("pr"), deadline = o.optString("d"),
        amount = if (o.isNull("a")) null else o.optDouble("a"),
        currency = o.optString("cur"), state = o.optString("sta"),
        assignees = parseStringList(o.optJSONArray("as")),
        assigneeIds = o.optJSONArray("ai")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } } ?: emptyList(),
        matchedBy = parseStringList(o.optJSONArray("mb")).toSet(),
        writeDate = o.optString("w"), open = o.optBoolean("o", true),
        probability = if (o.isNull("pb")) null else o.optDouble("pb"),
        nextActivity = o.optString("na"), nextActivityText = o.optString("nt"),
        lastNote = o.optString("ln"), tags = parseStringList(o.optJSONArray("tg")),
    )

    /**
     * A null array yields an empty list. Each element is read with optString, so a list is
     * returned even for mixed content.
     */
    fun parseStringList(a: JSONArray?): List<String> =
        a?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList()
}
