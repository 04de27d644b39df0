package inject

import q2.Provider

/**
 * A provider that asks [delegate] once and then hands out the same object: the single instances
 * of the transport runtime's component graph. The first get() under the lock makes it; later
 * calls read the kept value.
 */
class CachedProvider private constructor(private var delegate: Provider?) : Provider {
    @Volatile
    private var value: Any? = UNSET

    override fun get(): Any? {
        val current = value
        if (current !== UNSET) return current
        synchronized(this) {
            if (value === UNSET) {
                value = delegate!!.get()
                // The delegate is no longer needed once the value is kept.
                delegate = null
            }
            return value
        }
    }

    companion object {
        private val UNSET = Any()

        /** [provider] made caching; one that already caches is returned as it is. */
        @JvmStatic
        fun wrap(provider: Provider): CachedProvider =
            provider as? CachedProvider ?: CachedProvider(provider)
    }
}
