/*
 * Turns the user's language settings into display strings for dates, times and numbers, and keeps
 * the loaded flag, session key, language and currencies as shared volatile state. loadLanguage
 * gathers the language and currencies through two tasks run by TaskRunner.invokeAll. syncLanguage
 * submits a reload once per database and user, and only after loaded is true. Number and date
 * formatting fall back to Lang.DEFAULT while no language is set.
 */
package app.odoo.model

import app.calls.CompanyLoadTask
import app.capture.model.OdooClient
import app.capture.model.TaskRunner
import app.loaders.LangLoadTask
import app.ui.ActionRunner
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref

object Formatter {

    @Volatile var loaded = false
    @Volatile var sessionKey: String? = null
    @Volatile var currentLang: Lang? = null
    @Volatile var currencies: Map<String, Currency> = emptyMap()

    /** [currentLang] and [toDateTimeFormatter] under the names ActivityPanel calls. */
    val lang: Lang? get() = currentLang
    fun dateFormatter(strftime: String): DateTimeFormatter = toDateTimeFormatter(strftime)

    /** Formats an instant in the given zone with the language's date format and its time format without seconds. */
    fun formatInstant(instant: Instant, zone: ZoneId, lang: Lang): String =
        instant.atZone(zone).format(toDateTimeFormatter(lang.dateFormat + " " + lang.timeFormat.replace(Regex("[:.\\s]?%S"), "")))

    /**
     * Walks the strftime text once and buffers letters so they can be quoted, while spaces pass
     * straight through, so "%d de %B" becomes "dd 'de' MMMM".
     */
    fun toDateTimeFormatter(strftime: String): DateTimeFormatter {
        val out = StringBuilder()
        val literal = StringBuilder()

        fun flushLiteral() {
            if (literal.isNotEmpty()) {
                // Quoting keeps letters from being read as pattern fields, and an apostrophe
                // inside is doubled, which is the formatter's escape for a literal quote.
                out.append('\'').append(literal.toString().replace("'", "''")).append('\'')
                literal.setLength(0)
            }
        }

        var i = 0
        while (i < strftime.length) {
            val c = strftime[i]
            if (c == '%' && i + 1 < strftime.length) {
                val pattern = when (strftime[i + 1]) {
                    'Y' -> "yyyy"; 'y' -> "yy"; 'm' -> "MM"; 'd' -> "dd"; 'e' -> "d"
                    'H' -> "HH"; 'I' -> "hh"; 'M' -> "mm"; 'S' -> "ss"; 'p' -> "a"
                    'a' -> "EEE"; 'A' -> "EEEE"; 'b' -> "MMM"; 'B' -> "MMMM"; 'j' -> "DDD"; '%' -> null
                    else -> ""
                }
                // Only %% gives null, which adds a literal percent sign; unknown directives map to
                // an empty pattern and vanish.
                if (pattern == null) {
                    literal.append('%')
                } else {
                    flushLiteral()
                    out.append(pattern)
                }
                i += 2
            } else {
                if (c.isLetter() || c == '\'') literal.append(c) else { flushLiteral(); out.append(c) }
                i++
            }
        }
        flushLiteral()
        // Locale.ENGLISH fixes month names, day names and AM/PM markers whatever the device locale
        // is.
        return DateTimeFormatter.ofPattern(out.toString(), Locale.ENGLISH)
    }

    /** Reads the user's language code, then loads the language and the currencies together. */
    fun loadLanguage(client: OdooClient): Pair<Lang?, Map<String, Currency>> {
        // A missing row, a blank value or the text "false" leaves the code null.
        val row = client.read("res.users", listOf(client.uid), listOf("lang")).optJSONObject(0)
        val raw = row?.optString("lang") ?: ""
        val code = if (!raw.isBlank() && raw != "false") raw else null
        // The refs go into the tasks and are read after invokeAll returns; langRef stays null
        // unless its task sets it.
        val langRef = Ref.ObjectRef<Lang?>()
        val currenciesRef = Ref.ObjectRef<Map<String, Currency>>()
        // Currencies stay empty if the task never assigns them.
        currenciesRef.element = emptyMap()
        val tasks = listOf<() -> Any?>(LangLoadTask(code, langRef, client, 7), ActionRunner(currenciesRef, 17, client))
        TaskRunner.invokeAll(tasks, true)
        return Pair(langRef.element, currenciesRef.element)
    }

    /** Reloads the user's language and translations in the background once per database and user, after the first load. */
    fun syncLanguage(c: OdooClient) {
        if (!loaded) return
        val key = "${c.database}|${c.uid}"
        if (sessionKey == key) return
        // Rechecking inside the lock lets only one caller claim a new key, so the same key is not
        // submitted again while it stays current, even if that reload fails.
        synchronized(this) {
            if (sessionKey == key) return
            sessionKey = key
        }
        TaskRunner.submit(CompanyLoadTask(c, 1))
    }

    /** Formats a number with the user's decimal point and thousands grouping; a trailing 0 in the grouping repeats the last group size. */
    fun formatFloat(value: Double, decimals: Int): String {
        val lang = currentLang ?: Lang.DEFAULT
        // Decimals are clamped to 0..6 and rounded half-up, so 2.675 at 2 places gives 2.68. A
        // value that rounds to zero has signum 0, so it never prints "-0.00".
        val bd = BigDecimal.valueOf(value).setScale(decimals.coerceIn(0, 6), RoundingMode.HALF_UP)
        val neg = bd.signum() < 0
        val plain = bd.abs().toPlainString()
        var intPart = plain.substringBefore('.')
        val decPart = plain.substringAfter('.', "")

        val g = lang.grouping
        val sep = lang.thousandsSep
        if (sep.isNotEmpty()) {
            // The group sizes are the leading positive entries, and the first 0 or negative value
            // ends them.
            val sizes = g.takeWhile { it > 0 }
            if (sizes.isNotEmpty()) {
                var repeat = g.lastOrNull() == 0
                val groups = mutableListOf<String>()
                var i = 0
                // Peels groups off the right: [3,0] on 1234567 gives 1,234,567, [3,2,0] on
                // 12345678 gives 1,23,45,678, and [3] alone stops after one group, giving
                // 1234,567.
                while (true) {
                    val size = if (i < sizes.size) sizes[i] else if (repeat) sizes.last() else break
                    if (intPart.length <= size) break
                    groups.add(intPart.takeLast(size))
                    intPart = intPart.dropLast(size)
                    i++
                }
                groups.add(intPart)
                intPart = groups.reversed().joinToString(sep)
            }
        }
        return (if (neg) "-" else "") + intPart + (if (decPart.isNotEmpty()) lang.decimalPoint + decPart else "")
    }

    fun parseGrouping(s: String?): List<Int> {
        // Extracts every integer, signs included, from text such as "[3,2,0]"; null, blank,
        // "false" or text without digits give [3,0].
        val parts = (s?.trim().orEmpty()).let { if (it.isEmpty() || it == "false") listOf(3, 0) else Regex("-?\\d+").findAll(it).map { m -> m.value.toInt() }.toList() }
        return parts.ifEmpty { listOf(3, 0) }
    }

    /** Odoo datetime string → instant → zoned display in the user's date-time format. */
    fun parseDateTime(value: String?, zone: ZoneId): String {
        val lang = currentLang ?: Lang.DEFAULT
        val v = value?.trim().orEmpty()
        if (v.length < 16 || v == "false") return ""
        return runCatching {
            // Needs at least the date with hours and minutes. Fractional seconds are cut, the
            // space becomes ISO's T, and a minutes-only value gains ":00" before being read as
            // UTC; any parse failure gives an empty string.
            var iso = v.take(19).replace(' ', 'T')
            if (iso.length == 16) iso += ":00"
            val instant = LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC)
            formatInstant(instant, zone, lang)
        }.getOrDefault("")
    }
}
