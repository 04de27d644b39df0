package app.util

import app.rules.IdsAndNames
import org.json.JSONObject

/** Reading back the choices the capture form stored ({"ids": [...], "names": [...]}). */
object FormViews {
    /** The stored choice; null when there is none, it has no ids, or its ids and names do not pair up. */
    @JvmStatic
    fun parseChoice(o: JSONObject?): IdsAndNames? {
        val ids = o?.optJSONArray("ids") ?: return null
        val names = o.optJSONArray("names") ?: return null
        if (ids.length() == 0 || ids.length() != names.length()) return null
        return IdsAndNames((0 until ids.length()).map { ids.optInt(it) }, (0 until names.length()).map { names.optString(it) })
    }
}
