package app.activity

/**
 * Kotlin range functions, callable from Java as static methods.
 */
object MathUtils {
    /** value limited to min..max. */
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** from up to, but not including, to. */
    @JvmStatic
    fun until(from: Int, to: Int): IntRange = from until to

    @JvmStatic
    fun range(from: Int, to: Int): IntRange = from until to

    /** from to to, both included. */
    @JvmStatic
    fun rangeOf(from: Int, to: Int): IntRange = from..to
}
