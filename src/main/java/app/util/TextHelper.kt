/*
 * Filters a string down to its digits and normalises names to lowercase words separated by single
 * spaces; both are also available as String extensions.
 */
package app.util

object TextHelper {
    fun extractDigits(s: String): String = buildString {
        for (c in s) if (c.isDigit()) append(c)
    }

    /**
     * For example, "~Blue Sky, Ltd." becomes "blue sky ltd".
     */
    fun normalizeText(s: String): String = s.removePrefix("~")
        .lowercase()
        .map { if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("")
        .trim()
        .replace("\\s+".toRegex(), " ")
}

/** TextHelper's digit filter and name normaliser as top-level functions. */
fun String.extractDigits(): String = TextHelper.extractDigits(this)
fun String.normalizeText(): String = TextHelper.normalizeText(this)
