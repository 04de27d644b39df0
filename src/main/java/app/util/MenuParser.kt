/*
 * Turns a JSONObject into ConnectionInfo: root menu labels, sub entries keyed by their JSON key,
 * and optional sets of modules and actions. Any exception while parsing, such as a missing
 * required key, yields null instead of a partial result.
 */
package app.util

import app.menu.ConnectionInfo
import app.menu.IntPair
import app.menu.MenuLabel
import org.json.JSONObject

object MenuParser {

    /**
     * Null when the key is absent, JSON null or not above zero. optInt gives 0 for a non-numeric
     * value, so that also becomes null.
     */
    fun optPositiveInt(key: String, obj: JSONObject): Int? =
        if (obj.isNull(key).not() && obj.has(key)) obj.optInt(key).takeIf { it > 0 } else null

    /**
     * Null, not an empty set, when the key is absent or not an array.
     */
    fun optStringSet(key: String, obj: JSONObject): Set<String>? =
        obj.optJSONArray(key)?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }

    fun parseMenuData(obj: JSONObject): ConnectionInfo? {
        return try {
            // The roots array is required; getJSONArray throws without it, and the catch turns
            // that into null.
            val rootsArr = obj.getJSONArray("roots")
            val roots = (0 until rootsArr.length()).map { i ->
                val r = rootsArr.getJSONObject(i)
                MenuLabel(
                    id = r.getInt("id"),
                    name = r.getString("name"),
                    xmlid = r.optString("xmlid"),
                    actionId = optPositiveInt("actionId", r),
                    actionModel = r.optString("actionModel").let { if (it.isNotEmpty() && !r.isNull("actionModel")) it else null },
                    module = r.optString("module"),
                )
            }

            // subs is optional; without it the map is empty.
            val subsObj = obj.optJSONObject("subs") ?: JSONObject()
            val subs = subsObj.keys().asSequence().associate { menuId ->
                val s = subsObj.getJSONObject(menuId)
                // The sub id is required, while appId and actionId follow the positive-or-null
                // rule.
                menuId to IntPair(s.getInt("id"), optPositiveInt("appId", s), optPositiveInt("actionId", s))
            }

            ConnectionInfo(
                at = obj.optLong("at"),
                source = obj.optString("source"),
                roots = roots,
                subs = subs,
                installedModules = optStringSet("modules", obj),
                installedActions = optStringSet("actions", obj),
            )
        } catch (e: Exception) {
            null
        }
    }
}
