package app.util

/**
 * The array is handed over here without copying.
 */
fun <T : Enum<T>> enumEntriesOf(entries: Array<T>): i5.b_2<T> {
    return i5.b_2(entries)
}
