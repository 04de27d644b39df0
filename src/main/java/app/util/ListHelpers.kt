package app.util

/** ListUtils' one-element list under the name some Java callers use. */
object ListHelpers {
    @JvmStatic fun <T : Any> singletonListOf(element: T): List<T> = ListUtils.singletonListOf(element)
}
