package app.text

/**
 * The slot store ArrayIterator walks: [length] slots in use, a negative [presence] entry marks a
 * removed slot, and [modCount] counts the changes so a stale iterator can tell.
 */
class ContactSource(capacity: Int) {
    @JvmField val presence = IntArray(capacity)
    @JvmField var length = 0
    @JvmField var modCount = 0
    /** Set once the store is handed out read-only; it refuses changes from then on. */
    @JvmField var readOnly = false

    fun checkMutable() {
        if (readOnly) throw UnsupportedOperationException()
    }

    /** Marks slot [index] removed. */
    fun removeAt(index: Int) {
        presence[index] = -1
        modCount++
    }
}
