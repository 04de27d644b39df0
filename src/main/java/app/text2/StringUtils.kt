package app.text2

/**
 * Kotlin text functions, callable from Java as static methods.
 */
object StringUtils {
    /** True for null, empty or whitespace-only text. */
    @JvmStatic
    fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()

    /** The first n characters of text, or all of it when shorter. */
    @JvmStatic
    fun truncate(n: Int, text: String): String = text.take(n)

    @JvmStatic
    fun ellipsize(n: Int, text: String): String = text.take(n)

    @JvmStatic
    fun trim(text: CharSequence): CharSequence = text.trim()

    @JvmStatic
    fun stripPrefix(text: String, prefix: String): String = text.removePrefix(prefix)

    @JvmStatic
    fun strip(text: String, prefix: String): String = text.removePrefix(prefix)

    @JvmStatic
    fun startsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)

    /**
     * Splits text at any of delimiters. defaults is the default-argument mask of Kotlin's split:
     * ignoreCase and limit keep their defaults.
     */
    @JvmStatic
    fun split(text: CharSequence, delimiters: CharArray, defaults: Int): List<String> = text.split(*delimiters)

    /** The part of text before the first delimiter, or missing when there is none. */
    @JvmStatic
    fun normalizeGroup(text: String, delimiter: Char, missing: String): String = text.substringBefore(delimiter, missing)
}
