package app.domain2

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

// Holds the active display date pattern and converts dates between it and ISO.
object DateFormats {
  /**
   * Upper-cases the day and year letters and leaves months as is, so "dd/MM/yyyy" gives
   * "DD/MM/YYYY"; "yyyy" is replaced before "yy", so a four-digit year is not hit twice.
   */
  fun toUpperPattern(): String =
    datePattern.replace("dd", "DD").replace("MM", "MM").replace("yyyy", "YYYY").replace("yy", "YY")

  /** The pattern as a user reads it ([toUpperPattern]), for FormWidget's "use the format" message. */
  fun datePattern(): String = toUpperPattern()

  /** [updatePattern] under the name the generated form's loader calls (FormState.update). */
  fun update(value: String): Boolean = updatePattern(value)

  // Turns a strftime-style format (%Y, %y, %m, %b, %B, %d, %e and
  // punctuation) into a Java pattern. Only a complete pattern carrying a day,
  // a month and a year that DateTimeFormatter accepts is used; otherwise ISO
  // is kept. Returns true if the active pattern changed.
  fun updatePattern(value:String): Boolean {
    val pattern = if (value.isBlank()) {
        null
      } else {
        var hasDay = false
        var hasMonth = false
        var hasYear = false
        val sb = StringBuilder()
        var i = 0
        var stopped = false
        loop@ while (i < value.length) {
          val c = value[i]
          // A '%' as the last character has no code after it and is copied as punctuation.
          if (c == '%' && i + 1 < value.length) {
            val t = value[i + 1]
            i += 2
            when (t) {
              'Y' -> { sb.append("yyyy"); hasYear = true }
              'y' -> { sb.append("yy"); hasYear = true }
              'm' -> { sb.append("MM"); hasMonth = true }
              'b' -> { sb.append("MMM"); hasMonth = true }
              'B' -> { sb.append("MMMM"); hasMonth = true }
              'd' -> { sb.append("dd"); hasDay = true }
              'e' -> { sb.append("d"); hasDay = true }
              else -> { stopped = true; break@loop }  // unknown % format: keep ISO
            }
          } else {
            // A bare letter would be read as a pattern letter by DateTimeFormatter.
            if (c.isLetter()) { stopped = true; break@loop }  // bare letter: keep ISO
            // A single quote starts quoted text in Java patterns, so a literal one is doubled.
            sb.append(if (c == '\'') "''" else c.toString())
            i++
          }
        }
        if (stopped || !hasDay || !hasMonth || !hasYear) {
          null
        } else try {
          // Built only to check the pattern; an invalid one throws IllegalArgumentException and
          // ISO is kept.
          DateTimeFormatter.ofPattern(sb.toString(), Locale.ENGLISH)
          sb.toString()
        } catch (e: IllegalArgumentException) {
          null
        }
      }
    // A blank or rejected value resets to ISO, which still counts as a change if another pattern
    // was active.
    val newPattern = pattern ?: "yyyy-MM-dd"
    if (newPattern == datePattern) return false
    datePattern = newPattern
    // Parsing uses the lenient form, so "dd/MM/yyyy" parses with "d/M/yyyy" and accepts both
    // "5/3/2024" and "05/03/2024".
    buildFormatter(newPattern).also { formatter = it }
    return true
  }
  fun formatDate(value: String): String {
    val text = value.trim()
    // Under ISO the text already has the display form.
    if (text.isEmpty() || datePattern == "yyyy-MM-dd") return text
    return try {
      LocalDate.parse(text).format(DateTimeFormatter.ofPattern(datePattern, Locale.ENGLISH))
    } catch (e: Exception) {
      text  // not an ISO date: shown as is
    }
  }

  fun parseDate(value: String): String? {
    val text = value.trim()
    // Empty input gives an empty string; null means neither the active pattern nor ISO could read
    // the text.
    if (text.isEmpty()) return ""
    return try {
      LocalDate.parse(text, formatter).toString()  // back to ISO
    } catch (e: Exception) {
      try { LocalDate.parse(text).toString() } catch (e2: Exception) { null }  // already ISO?
    }
  }

  // Lenient parser for the pattern: single-letter day and month also accept two digits.
  fun buildFormatter(value: String): DateTimeFormatter =
    DateTimeFormatter.ofPattern(Regex("(?<!M)MM(?!M)").replace(
        value.replace("dd", "d"), "M"), Locale.ENGLISH)
      .withResolverStyle(ResolverStyle.SMART)

  /**
   * Volatile so a pattern set on one thread is seen by others.
   */
  @Volatile private var datePattern = "yyyy-MM-dd"
  @Volatile private var formatter: DateTimeFormatter = buildFormatter("yyyy-MM-dd")

  /** Date and time as the save review shows a datetime value. */
  val DISPLAY: java.time.format.DateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
}
