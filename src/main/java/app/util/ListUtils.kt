package app.util

object ListUtils {
    @JvmStatic fun <E : Any> newBuffer(): MutableList<E> = ArrayList(10)
    /**
     * listOf with one element gives a read-only list of size one.
     */
    @JvmStatic fun <T : Any> singletonListOf(element: T): List<T> = listOf(element)
    /** A one-id list. */
    @JvmStatic fun idList(id: Int): List<Int> = listOf(id)
    /** The finished list, read-only (kotlin's buildList). */
    @JvmStatic fun <E : Any> finishBuffer(c: MutableList<E>): List<E> {
        return if (c.size > 0) java.util.Collections.unmodifiableList(c) else emptyList()
    }
    /** listOf(a, b, ...) for Java callers (CaptureTemplates, ActivityLookup). */
    @JvmStatic fun <T> listOf(vararg elements: T): List<T> = kotlin.collections.listOf(*elements)
}
