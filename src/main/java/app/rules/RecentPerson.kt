package app.rules

import app.util.PhoneDigits
import org.json.JSONObject

// ---------------- Frequent contacts ----------------

/**
 * A recently used contact, as kept by [RecentPeopleStore].
 */
data class RecentPerson(
    val name: String,
    val phone: String,
    val model: String,
    val id: Int,
    val how: String?,
    val at: Long
) {
    /** Identity for de-duplication: the normalized phone, else the server record, else the
     *  name lower-cased with non-letters collapsed. */
    fun key(): String = PhoneDigits.normalizeDigits(phone)?.let { "p$it" }
        ?: if (id > 0) "r$model:$id" else "n" + name.lowercase().replace("[^\\p{L}\\p{N}]+".toRegex(), " ").trim()
    /**
     * A null how removes the "h" key instead of storing null. Renaming any key stops older saved
     * entries from being read back the same way.
     */
    fun toJson(): JSONObject = JSONObject().put("n", name).put("p", phone).put("m", model).put("i", id).put("h", how).put("at", at)
}
