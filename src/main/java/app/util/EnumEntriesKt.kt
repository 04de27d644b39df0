/*
 * Wraps an enum's entries array as a fixed-size list backed by that array.
 */
package app.util

fun <T : Enum<T>> enumEntriesOf(entries: Array<T>): List<T> {
    return entries.asList()
}
