package app.util

import java.time.LocalDate

// Parses an ISO date, "today", "tomorrow" or a day offset such as "+3", "3d" or "2 days",
// counted from [base].
fun parseDate(raw: String, base: LocalDate): LocalDate? {
    val v = raw
        .trim()
        .lowercase()
    // A string of this shape that is not a real date yields null and does not fall through to the
    // offset rules.
    if (v.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")))
        return runCatching { LocalDate.parse(v) }.getOrNull()
    val delta: Long? = when {
        v == "today" -> 0L
        v == "tomorrow" -> 1L
        // The offset is at most three digits, so up to 999 days. The leading + and the d, day or
        // days suffix are optional.
        v
            .matches(Regex("^\\+?(\\d{1,3})\\s*(?:d|days?)?$")) -> (Regex("^\\+?(\\d{1,3})\\s*(?:d|days?)?$").find(v)?.groupValues?.get(
            1))?.toLong()

        else -> null
    }
    return if (delta != null) return base.plusDays(delta)
    else return null
}

object DateParser {
    @JvmStatic fun parse(raw: String, base: LocalDate): LocalDate? = parseDate(raw, base)
}
