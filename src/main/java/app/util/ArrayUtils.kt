/*
 * Helpers that null out an index range and print an array slice.
 */
package app.util

internal fun Array<Any?>.fillNulls(from: Int, to: Int) {
    for (i in from until to) this[i] = null
}

internal fun Array<Any?>.arrayToString(start: Int, length: Int, self: MutableCollection<Any?>): String {
    val sb = StringBuilder(2 + length * 3)
    sb.append('[')
    for (i in 0 until length) {
        if (i > 0) sb.append(", ")
        val element = this[start + i]
        // The owning collection prints as a marker, so a collection that holds itself does not
        // recurse into its own toString.
        sb.append(if (element === self) "(this Collection)" else element)
    }
    sb.append(']')
    return sb.toString()
}
