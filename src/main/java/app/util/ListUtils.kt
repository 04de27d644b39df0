package app.util

object ListUtils {
    fun <E : Any> newBuffer(): c5.c_2<E> = c5.c_2(10)
    /**
     * listOf with one element gives a read-only list of size one.
     */
    fun <T : Any> singletonListOf(element: T): List<T> = listOf(element)
    fun <E : Any> finishBuffer(c: c5.c_2<E>): c5.c_2<E> {
        c.k()
        c.d = true
        return if (c.c > 0) c else c5.c_2.e
    }
}
