package error

/**
 * A value made by initializer on first use, once, under a lock; get() reads it like value.
 */
class LazyValue<out T>(initializer: () -> T) : Lazy<T> by lazy(initializer) {
    fun get(): T = value
}
