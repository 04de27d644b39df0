/*
 * Turns raw lines of chat-screen text into TextLine records. buildLines cleans each line, marks
 * lines that hold only a clock time, splits a trailing time off message text, folds each body into
 * a lowercase comparison key, flags status-bar and interface text, and then carries times upward
 * to lines that have none. Every array in buildLines is indexed like the input, so each output
 * entry matches the input line at the same position.
 */
package app.media

import java.text.Normalizer
import java.util.Locale

object ChatLineParser {
    /**
     * Matches zero-width space, zero-width non-joiner and joiner, word joiner, byte-order mark and
     * soft hyphen; these are removed before any matching.
     */
    val invisibleCharsPattern = "[\\u200B-\\u200D\\u2060\\uFEFF\\u00AD]".toRegex()
    /**
     * A whole line that is only a time: one or two hour digits, a colon or dot, two minute digits,
     * an optional am/pm in dotted or spaced forms and up to three ticks, so "2:39 p.m. ✓✓"
     * matches.
     */
    val timePattern = Regex("""^\s*\d{1,2}[:.]\d{2}\s*(?:[ap]\.?\s?m\.?)?\s*[✓✔√✅☑]{0,3}\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Anchored only at the end and needs whitespace before the time; group 1 holds the time
     * without ticks.
     */
    val timeSuffixPattern = Regex("""\s(\d{1,2}[:.]\d{2}\s*(?:[ap]\.?\s?m\.?)?)\s*[✓✔√✅☑]{0,3}\s*$""", RegexOption.IGNORE_CASE)
    val networkStatusPattern = Regex("""^\s*(?:\d{1,3}\s?%|\d+\s?kb/s|\d+(?:\.\d+)?\s?mb/s|5g\+?|4g\+?|lte|wi-?fi|volte|vpn)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Looked up with the lowercased cleaned line after trailing dots and ellipses are trimmed, so
     * "Typing..." becomes "typing" and matches.
     */
    val knownPlaceholders = setOf("type a message","message","online","typing","typing...","ask meta ai","write a message","reply","tap here for contact info","click here for contact info","search","photo","video","document","gif","sticker")

    /**
     * Steps by charCount so a surrogate pair counts once; "e" plus a combining acute counts as 1.
     */
    fun countVisibleChars(core: String): Int {
        var count = 0; var index = 0
        while (index < core.length) {
            val codePoint = core.codePointAt(index); index += Character.charCount(codePoint)
            val cat = Character.getType(codePoint)
            // Don't count combining marks (Mn), spacing marks (Mc), enclosing marks (Me)
            if (cat != Character.NON_SPACING_MARK.toInt() && cat != Character.COMBINING_SPACING_MARK.toInt() && cat != Character.ENCLOSING_MARK.toInt()) count++
        }
        return count
    }

    /**
     * Levenshtein distance over code points using two rows. It returns limit + 1 early when the
     * lengths differ by more than limit or a whole row's minimum exceeds limit, since later rows
     * cannot be smaller; any result above limit only means the limit was passed.
     */
    fun boundedEditDistance(limit: Int, a: String, b: String): Int {
        val left = a.codePoints().toArray(); val right = b.codePoints().toArray()
        if (kotlin.math.abs(left.size - right.size) > limit) return limit + 1
        var previous = IntArray(right.size + 1) { it }
        for (i in 1..left.size) {
            val current = IntArray(right.size + 1) { if (it == 0) i else 0 }
            var rowBest = current[0]
            for (j in 1..right.size) {
                val cost = if (left[i-1]==right[j-1]) 0 else 1
                current[j] = minOf(previous[j]+1, current[j-1]+1, previous[j-1]+cost)
                if (current[j]<rowBest) rowBest=current[j]
            }
            if (rowBest > limit) return limit + 1
            previous = current
        }
        return previous[right.size]
    }

    /**
     * The am/pm folds run before dots become colons, so "2.39 P.M. ✓" gives "2:39pm".
     */
    fun normalizeTime(value: String): String = value.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")
        .replace("[✓✔√✅☑]".toRegex(), "")
        .replace("a.m.", "am").replace("p.m.", "pm").replace("a.m", "am").replace("p.m", "pm")
        .replace('.', ':')


    fun buildLines(lines: List<String>): List<TextLine> {
        // Step 1: Strip invisible characters and NFC-normalize
        fun cleanLine(s: String): String = Normalizer.normalize(invisibleCharsPattern.replace(s, ""), Normalizer.Form.NFC).trim()

        val clean = lines.map(::cleanLine)
        val clockFlags = clean.map { it.isNotEmpty() && timePattern.matches(it) }

        // Step 2: Extract inline timestamps (e.g., "text 2:39am ✓")
        val parsedTimes = arrayOfNulls<String>(clean.size)
        val messageBodies = Array(clean.size) { clean[it] }
        for (index in clean.indices) {
            if (clockFlags[index]) parsedTimes[index] = normalizeTime(clean[index])
            else {
                timeSuffixPattern.find(" ${clean[index]}")?.let { match ->
                    parsedTimes[index] = normalizeTime(match.groupValues[1])
                    // The leading space added for the search is offset by + 1: "hi 2:39am ✓"
                    // matches " 2:39am ✓" (9 chars), keeping 11 + 1 − 9 = 3 characters, "hi ",
                    // trimmed to "hi".
                    messageBodies[index] = clean[index].substring(0, (clean[index].length + 1 - match.value.length).coerceIn(0, clean[index].length)).trimEnd()
                }
            }
        }

        // Step 3: Normalize message bodies — strip invisible chars and fold common OCR confusions
        fun normBody(value: String): String {
            val builder = StringBuilder(value.length)
            // Example: "Hello, world!" becomes "he110w0r1d": spaces and punctuation are dropped,
            // and l and o are folded.
            val lowered = Normalizer.normalize(invisibleCharsPattern.replace(value, ""), Normalizer.Form.NFC).trim().lowercase(Locale.ROOT)
            var offset = 0
            while (offset < lowered.length) {
                val codePoint = lowered.codePointAt(offset); offset += Character.charCount(codePoint)
                val type = Character.getType(codePoint)
                val isMark = type == Character.NON_SPACING_MARK.toInt() || type == Character.COMBINING_SPACING_MARK.toInt() || type == Character.ENCLOSING_MARK.toInt()
                when {
                    // Digits of any script become ASCII digits
                    Character.isDigit(codePoint) -> builder.append('0' + Character.digit(codePoint, 10))
                    // Letters and combining marks are kept; other characters are dropped
                    Character.isLetter(codePoint) || isMark -> when (codePoint) {
                        // OCR confusion correction
                        'i'.code, 'l'.code, 0x131 -> builder.append('1')
                        'o'.code -> builder.append('0')
                        else -> builder.appendCodePoint(codePoint)
                    }
                }
            }
            return builder.toString()
        }
        // A body of only emoji or punctuation also yields an empty key, which step 4 flags.
        val normalizedBodies = Array(messageBodies.size) { if (clockFlags[it]) "" else normBody(messageBodies[it]) }

        // Step 4: Detect UI text placeholders and status bar noise
        val placeholderFlags = BooleanArray(clean.size)
        for (index in normalizedBodies.indices) {
            // Every clock line is also flagged here as a placeholder.
            if (clean[index].isEmpty() || clockFlags[index] || normalizedBodies[index].isEmpty()) {
                placeholderFlags[index] = true; continue
            }
            if (networkStatusPattern.matches(clean[index].lowercase(Locale.ROOT))) {
                placeholderFlags[index] = true; continue
            }
            placeholderFlags[index] = clean[index].lowercase(Locale.ROOT).trimEnd('.', '…') in knownPlaceholders
        }

        // Step 5: Fill missing timestamps from the nearest time below, up to 6 lines away
        val finalTimes = arrayOfNulls<String>(clean.size)
        var currentTime: String? = null; var gap = 0
        for (index in clean.indices.reversed()) {
            when {
                clockFlags[index] -> { currentTime = parsedTimes[index]; gap = 0 }
                placeholderFlags[index] -> {}
                parsedTimes[index] != null -> { finalTimes[index] = parsedTimes[index]; currentTime = parsedTimes[index]; gap = 0 }
                else -> { gap++; if (currentTime != null && gap <= 6) finalTimes[index] = currentTime else currentTime = null }
            }
        }

        // Weight checks clock before placeholder because clock lines are also flagged; other lines
        // get visible characters / 12 clamped to 0.1–1.0, so 6 characters give 0.5.
        return clean.indices.map { index ->
            // Positional: core, isDeleted (a placeholder line), isForwarded (a clock line), time, weight.
            TextLine(
                lines[index],
                if (clockFlags[index]) "clock:${parsedTimes[index]}" else normalizedBodies[index],
                placeholderFlags[index],
                clockFlags[index],
                finalTimes[index],
                when { clockFlags[index] -> 0.2; placeholderFlags[index] -> 0.0; else -> (countVisibleChars(normalizedBodies[index]) / 12.0).coerceIn(0.1, 1.0) }
            )
        }
    }

}
