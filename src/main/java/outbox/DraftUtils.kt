package outbox

import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

internal object DraftUtils {
  @JvmField val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
  val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
  val DATE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

  /** HTML-escapes `&`, `<`, `>` and double quotes. */
  fun escapeHtml(s: String): String = s
      .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  /** [hex] random lowercase hex characters. */
  fun randomHex(hex: Int): String {
    val rnd = SecureRandom()
    // Each character carries 4 bits, so randomHex(10) gives 40 random bits.
    return (1..hex).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
  }

  /** A positional JSON array; a null element becomes JSON null. */
  @JvmStatic fun jsonArray(vararg items: Any?): JSONArray =
      JSONArray().also { a -> items.forEach { a.put(it ?: JSONObject.NULL) } }

  fun array(vararg items: Any?): JSONArray = jsonArray(*items)
  fun arr(vararg items: Any?): JSONArray = jsonArray(*items)
  fun of(vararg items: Any?): JSONArray = jsonArray(*items)

  /** A JSON object from the given fields; null values become JSON null. */
  @JvmStatic fun jsonObject(vararg fields: Pair<String, Any?>): JSONObject =
      JSONObject().also { o -> fields.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

  fun obj(vararg fields: Pair<String, Any?>): JSONObject = jsonObject(*fields)

  /**
   * Normalizes Arabic-Indic, Devanagari and Gujarati digits to ASCII digits.
   * Other characters pass through unchanged.
   */
  fun normalizeDigits(text: String): String = buildString(text.length) {
    for (ch in text) {
      val c = ch.code
      val d = when (c) {
        in 0x0660..0x0669 -> c - 0x0660    // Arabic-Indic
        in 0x0966..0x096F -> c - 0x0966    // Devanagari
        in 0x0AE6..0x0AEF -> c - 0x0AE6    // Gujarati
        else -> -1
      }
      if (d >= 0) append('0' + d) else append(ch)
    }
  }

  /** Parses a trimmed local date (yyyy-MM-dd); null when blank, absent or unparseable. */
  fun parseDate(raw: String?): LocalDate? = try {
    raw?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it.trim(), DATE_FORMAT) }
  } catch (_: DateTimeParseException) { null }

  /** Parses a trimmed time of day (HH:mm, also H:mm); null when blank, absent or unparseable. */
  fun parseTime(raw: String?): LocalTime? = try {
    var s = raw?.trim().orEmpty()
    if (s.isNotEmpty()) {
      // A single-digit hour is padded, so "9:30" becomes "09:30" for the strict HH pattern.
      if (s.length == 4 && s[1] == ':') s = "0$s"
      LocalTime.parse(s, TIME_FORMAT)
    } else null
  } catch (_: DateTimeParseException) { null }

  /**
   * Truncates to at most [maxLen] chars including the trailing ellipsis; trailing whitespace
   * of the cut part is trimmed. A null input becomes the empty string.
   */
  @JvmStatic fun truncate(maxLen: Int, text: String?): String {
    text ?: return ""
    if (text.length <= maxLen) return text
    // With maxLen 10, "Hello world again" becomes "Hello wor…". maxLen must be at least 1 whenever
    // text is non-empty.
    return text.substring(0, maxLen - 1).trimEnd() + "…"
  }
}
