package app.capture.model

import org.json.JSONArray
import org.json.JSONObject
import outbox.DraftUtils
import java.io.IOException

object ContactMatch {
    val contactFields = listOf("email_from", "email", "partner_email", "phone", "mobile", "partner_phone", "partner_mobile", "partner_name")
    /** Digits-only, keeping only digits 0-9 of the normalized value. */
    @Throws(IOException::class)
    fun digitsOnly(value: String): String {
        val normalized = DraftUtils.normalizeDigits(value)
        val out = StringBuilder()
                for (i in 0..normalized.length - 1) {
            val c = normalized[i]
            if ((c in '0'..'9')) out.append(c)
        }
        return out.toString()
    }

    /**
     * 2 = the last ten digits of both are equal, 1 = the stored digits contain the query's last
     * ten digits, 0 = no reliable match (fewer than seven digits on either side).
     */
    @Throws(IOException::class)
    fun matchScore(query: String, stored: String): Int {
        // E.g. "+91 98765 43210" gives 919876543210, whose last ten are 9876543210. Stored "098765
        // 43210" ends the same, so 2; stored "9876543210 x12" ends 7654321012 but contains it, so
        // 1.
        val q = digitsOnly(query).takeLast(10)
        val s = digitsOnly(stored)
        // Short fragments never count as a match, even when one contains the other.
        if ((q.length < 7 || s.length < 7)) return 0
        if ((s.takeLast(10) == q)) return 2
        return if ((s.contains(q, false))) 1 else 0
    }

    /** matchScore under the name LambdaDispatcher2 uses: 2 same number, 1 contained, 0 no match. */
    fun phoneMatchLevel(query: String, stored: String): Int = matchScore(query, stored)

    /** Trimmed, with whitespace runs collapsed to one space, lowercased. */
    fun normalizeText(s: String): String {
        return Regex("\\s+").replace(s.trim(), " ").lowercase()
    }

    /**
     * The Odoo `ilike` pattern for a number: its last ten digits with `%` before, between and
     * after each digit, so any formatting between the digits still matches. `null` when fewer
     * than seven digits remain.
     */
    @Throws(IOException::class)
    fun phoneLikePattern(raw: String): String? {
        val tail = digitsOnly(raw).takeLast(10)
        if ((tail.length < 7)) return null
        // E.g. "98765 43210" gives "%9%8%7%6%5%4%3%2%1%0%".
        return "%${tail.toList().joinToString("%")}%"
    }
    /** What a Many2one-ish value shows as: the display half of `[id, name]`, the bare value, or empty for null or false. */
    fun displayValue(value: Any?): String {
        // optString gives an empty string when the array has no second element.
        if ((value is JSONArray)) return value.optString(1)
        if ((value != null && value != JSONObject.NULL && value != false)) return value.toString()
        return ""
    }

    /** The trimmed string under [key], empty when missing or not text. */
    fun stringFromMap(key: String, map: Map<*, *>): String {
        return ((map[key] as? String) ?: "").trim()
    }
}
