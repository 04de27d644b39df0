package app.suggest

/**
 * What the suggestions learn: how often each key was picked ([counts]) and the keys the user
 * hid ([first]). [snapshot] copies both, counts first.
 */
class StateBox {
    val counts = LinkedHashMap<Any?, Int>()
    val first = LinkedHashSet<Any?>()

    @Synchronized
    fun snapshot(): Pair<LinkedHashMap<Any?, Int>, LinkedHashSet<Any?>> = Pair(LinkedHashMap(counts), LinkedHashSet(first))
}
