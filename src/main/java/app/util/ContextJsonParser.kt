/*
 * Turns one JSON object into a ContextSnapshot. Phones, emails, name and package fill ScreenKeys.
 * The partners, records, activities and kinds arrays pass through mapJsonArray, which drops bad
 * entries instead of failing the whole parse. Missing fields fall back to org.json's opt defaults:
 * empty string, 0 or false. The result always has offline set to false.
 */
package app.util

import app.calls.PhoneNumbers
import app.odoo.sync.ContextSnapshot
import app.odoo.sync.CtxActivity
import app.odoo.sync.CtxRecord
import app.odoo.sync.KindInfo
import app.odoo.sync.PhoneToken
import app.odoo.sync.ScreenKeys
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

object ContextJsonParser {

    @JvmStatic
    fun parseContext(json: JSONObject): ContextSnapshot {
        // Strings that PhoneNumbers.parseNumber rejects are dropped, and each kept token holds
        // both the raw string and its parsed value.
        val phones = (json.optJSONArray("phones")?.let { a ->
                (0 until a.length()).map { a.optString(it) } } ?: emptyList())
                    .mapNotNull { s -> PhoneNumbers.parseNumber(s)?.let { PhoneToken(s, it, false) } }
        val screenKeys = ScreenKeys(
            phones = phones,
            emails = json.optJSONArray("emails")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                    ?: emptyList(),
            name = json.optString("name"),
            packageName = json.optString("pkg")
        )

        // associateBy keeps the last entry when two kinds share the same kind value.
        val kinds = mapJsonArray(json.optJSONArray("kinds")) { KindInfo.withMore(it) }
                .associateBy { it.kind }
        val capabilities = mutableMapOf<Int, String>()
        json.optJSONObject("cs")?.let { obj ->
            for (key in obj.keys()) {
                                // Only integer keys are kept: "12" maps to 12, while a key like
                                // "abc" is skipped.
                                key.toIntOrNull()?.let { id ->
                                    capabilities[id] = obj.optString(key)
                                }
            }
        }

        // Missing scalar fields come through as defaults: asOf and uid become 0, unpaid becomes
        // "", and oc becomes false.
        return ContextSnapshot(
            keys = screenKeys,
            partners = mapJsonArray(json.optJSONArray("partners"), CtxRecord.Companion::fromJson),
            records = mapJsonArray(json.optJSONArray("records"), CtxRecord.Companion::fromJson),
            activities = mapJsonArray(json.optJSONArray("acts"), CtxActivity.Companion::fromJson),
            kinds = kinds,
            ambiguous = CtxRecord.listFromJson(json.optJSONArray("amb")),
            asOf = json.optLong("asOf"),
            uid = json.optInt("uid"),
            unpaidText = json.optString("unpaid"),
            companiesSeen = capabilities,
            otherCompany = json.optBoolean("oc"),
            offline = false,
        )
    }

    /** Maps each object of [array] with [transform], skipping entries that fail or map to null. */
    @JvmStatic
    fun <T> mapJsonArray(array: JSONArray?, transform: (JSONObject) -> T?): ArrayList<T> {
        val out = ArrayList<T>()
        val size = array?.length() ?: 0
        for (i in 0 until size) {
            // The !! cannot fail because size is 0 when the array is null. A non-object entry
            // makes getJSONObject throw, and runCatching turns that into a skipped entry.
            runCatching { transform(array!!.getJSONObject(i)) }
                    .onSuccess { item -> item?.let(out::add) }
        }
        return out
    }
}
