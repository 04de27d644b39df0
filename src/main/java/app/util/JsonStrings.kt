package app.util

import org.json.JSONObject

// Reads [key] as a string; a blank value or the literal "false" comes back as "".
fun optTrimmed(key: String, json: JSONObject): String {
    val s = json.optString(key)
    // optString turns a JSON false into the text "false", so it is treated as empty.
    return if (s.isBlank() || s == "false") "" else s
}

// Builds a wa.me link for [raw], or null when it is not a usable phone number. A non-blank
// [body] (at most 1500 characters) is added as the pre-filled message text.
fun buildWhatsAppUrl(raw: String?, body: String?, fallbackRegion: String): String? {
    val phone = normalizePhone(raw, fallbackRegion) ?: return null
    val text = body?.trim()?.takeIf { it.isNotEmpty() }?.let {
        "?text=" + java.net.URLEncoder.encode(it.take(1500), "UTF-8").replace("+", "%20")
    } ?: ""
    return "https://wa.me/" + phone + text
}

object JsonStrings {
    @JvmStatic fun optTrimmed(key: String, json: JSONObject): String = app.util.optTrimmed(key, json)
}
