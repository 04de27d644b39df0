package app.text2

/**
 * More Kotlin text functions, callable from Java as static methods.
 */
object StringUtils2 {
    @JvmStatic
    fun dropFirst(n: Int, text: String): String = text.drop(n)

    @JvmStatic
    fun replace(text: String, oldValue: String, newValue: String, ignoreCase: Boolean): String =
        text.replace(oldValue, newValue, ignoreCase)

    @JvmStatic
    fun startsWith(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)
}
