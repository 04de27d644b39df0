/*
 * Normalises names for display. cleanName trims stray symbols from both ends and collapses
 * whitespace runs. formatName rewrites each word through a fixed order of rules: with preserveCase
 * off it applies titles, lowercase particles and uppercased lone letters; with it on it applies
 * stop words, consonant acronyms and suffixes even as the first word. casing reports whether a raw
 * value was typed all upper or all lower. The object holds only read-only tables.
 */
package app.rules

import java.util.regex.Pattern

object NameFormatter {
    // Particles lowercased when they appear mid-name.
    val particles = setOf(
        "de", "da", "das", "do", "dos", "du", "del", "della", "di", "van", "von", "der",
        "den", "ter", "ten", "la", "le", "bin", "binti", "bint", "y", "e", "af", "zu"
    )

    /**
     * Keyed by lowercased token and used only for the first word with preserveCase off, e.g. "dr."
     * becomes "Dr.".
     */
    val titles = mapOf(
        "mr" to "Mr", "mr." to "Mr.", "mrs" to "Mrs", "mrs." to "Mrs.",
        "ms" to "Ms", "ms." to "Ms.", "dr" to "Dr", "dr." to "Dr.",
        "shri" to "Shri", "smt" to "Smt", "smt." to "Smt.", "prof" to "Prof",
        "prof." to "Prof.", "sri" to "Sri", "er" to "Er", "er." to "Er.",
        "adv" to "Adv", "adv." to "Adv."
    )

    /**
     * Keyed by lowercased token and used after the first word, or also as the first word when
     * preserveCase is set, so "pvt ltd" becomes "Pvt Ltd".
     */
    val companySuffixes = mapOf(
        "pvt" to "Pvt", "pvt." to "Pvt.", "ltd" to "Ltd", "ltd." to "Ltd.",
        "llp" to "LLP", "llc" to "LLC", "inc" to "Inc", "inc." to "Inc.",
        "plc" to "PLC", "gmbh" to "GmbH", "ag" to "AG", "bv" to "BV",
        "nv" to "NV", "opc" to "OPC", "huf" to "HUF", "co." to "Co.",
        "corp" to "Corp", "corp." to "Corp.", "pte" to "Pte", "pte." to "Pte.",
        "fze" to "FZE", "fzco" to "FZCO", "fzc" to "FZC", "wll" to "WLL",
        "w.l.l." to "W.L.L.", "pvt.ltd." to "Pvt.Ltd.", "pvt.ltd" to "Pvt.Ltd"
    )

    // Words lowercased after the first word when preserveCase is set.
    val stopWords = setOf("and", "of", "the", "for", "in", "at", "by", "on")

    val leadingJunk = Regex(
        "^[\\s~\\-\\u2013\\u2014_*\\u2022\\u00b7|:;\"'`!?#=+><\\\\/\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}\\x{20E3}.,]+"
    )
    /**
     * Same set as leadingJunk minus the full stop, so a closing abbreviation dot survives: "Smith.
     * !" ends as "Smith.".
     */
    val trailingJunk = Regex(
        "[\\s~\\-\\u2013\\u2014_*\\u2022\\u00b7|:;\"'`!?#=+><\\\\/\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}\\x{20E3},]+$"
    )

    fun capitalize(word: String) =
        if (word.isEmpty()) word else word.substring(0, 1).uppercase() + word.substring(1).lowercase()

    /**
     * Cases one segment free of hyphens and apostrophes, turning "mcdonald" into "McDonald" (Mc
     * plus at least two letters). It then empties the builder so formatName can reuse it; an empty
     * builder adds nothing, so doubled separators add no text.
     */
    fun appendWord(word: StringBuilder, out: StringBuilder) {
        if (word.isEmpty()) return
        val w = word.toString()
        val cased = if (Pattern.compile("^mc[a-z]{2,}$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(w).matches())
            "Mc" + capitalize(w.substring(2)) else capitalize(w)
        out.append(cased)
        word.setLength(0)
    }

    /** Casing flavour of the raw value: "upper" | "lower" | null (mixed/short). */
    fun casing(v: String): String? {
        // Only ASCII letters count, so "JOHN 2" is "upper", while fewer than two such letters
        // gives null.
        val letters = StringBuilder()
        for (c in v) if (c in 'a'..'z' || c in 'A'..'Z') letters.append(c)
        val s = letters.toString()
        if (s.length < 2) return null
        return when {
            s == s.uppercase() -> "upper"
            s == s.lowercase() -> "lower"
            else -> null
        }
    }

    /** [cleanName] under the name the name checks call: strips stray symbols at both ends. */
    fun replaceRelationalNames(v: String): String = cleanName(v)

    /**
     * Ends are trimmed first, then runs of two or more whitespace characters become one space,
     * e.g. "** John  Smith. !" gives "John Smith.".
     */
    fun cleanName(v: String): String =
        v.replace(leadingJunk, "").replace(trailingJunk, "").replace(Regex("\\s{2,}"), " ")

    fun formatName(input: String, preserveCase: Boolean): String {
        val out = StringBuilder()
        val tokens = Regex("\\s+|\\S+").findAll(input).map { it.value }
        // Tokens alternate whitespace and non-whitespace runs, so spacing is kept as is. index
        // counts every non-blank token, symbol-only ones included, so in "- mr x" the token "mr"
        // is not the first word and gets no title casing.
        var index = -1
        for (token in tokens) {
            if (token.isBlank()) { out.append(token); continue }
            index++
            val lower = token.lowercase()
            var word = token
            if (word.none { it in 'a'..'z' || it in 'A'..'Z' }) { out.append(word); continue }
            // Initials like "j.r." become "J.R.". Lone letters are uppercased only when
            // preserveCase is off, except mid-name particles such as "y" and "e".
            if (Pattern.compile("^([a-z]\\.)+[a-z]?\\.?$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(word).matches() ||
                !preserveCase && !(index > 0 && lower in particles) && Pattern.compile("^[a-z]$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(word).matches()
            ) { out.append(word.uppercase()); continue }
            if (titles.containsKey(lower) && !preserveCase && index == 0) { out.append(titles[lower]); continue }
            if (companySuffixes.containsKey(lower) && (index > 0 || preserveCase)) { out.append(companySuffixes[lower]); continue }
            if (!preserveCase && index > 0 && lower in particles) { out.append(lower); continue }
            if (preserveCase && index > 0 && lower in stopWords) { out.append(lower); continue }
            // With preserveCase on, an all-consonant word of two to five characters (or &) is
            // treated as an acronym: "krt" gives "KRT".
            if (preserveCase && Pattern.compile("^[bcdfghjklmnpqrstvwxz&]{2,5}$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(word).matches()) { out.append(word.uppercase()); continue }
            // Fallback: split at apostrophes and hyphens and case each piece, so "o'neil-smith"
            // gives "O'Neil-Smith".
            val part = StringBuilder()
            val result = StringBuilder()
            for (ch in word) {
                if (ch == '\'' || ch == '-' || ch == '\u2019') {
                    appendWord(part, result)
                    result.append(ch)
                } else part.append(ch)
            }
            appendWord(part, result)
            out.append(result)
        }
        return out.toString()
    }
}
