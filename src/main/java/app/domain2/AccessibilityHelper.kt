package app.domain2

/**
 * The view bundles already parsed in this process, by the client's cache key; it is read before
 * the memory and disk caches.
 */
internal object AccessibilityHelper {
    private val bundles = HashMap<String, ViewBundle>()

    fun get(key: String): ViewBundle? = synchronized(bundles) { bundles[key] }

    fun put(key: String, bundle: ViewBundle) {
        synchronized(bundles) { bundles[key] = bundle }
    }
}
