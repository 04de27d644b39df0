/*
 * Keeps preferences of every type in one map, guarded by the instance lock. A key written as one
 * type and read as another gives back the fallback, because the cast to the requested type fails.
 */
package outbox

/** In-memory [PrefStore]; thread-safe via @Synchronized. */
class InMemoryPrefs : PrefStore {
    private val values = HashMap<String, Any>()

    @Synchronized
    override fun getInt(fallback: Int, key: String): Int = (values[key] as? Int) ?: fallback

    @Synchronized
    override fun putInt(value: Int, key: String) = Unit.also { values[key] = value }

    @Synchronized
    override fun getBoolean(key: String, fallback: Boolean): Boolean =
        (values[key] as? Boolean) ?: fallback

    @Synchronized
    override fun putBoolean(key: String, value: Boolean) = Unit.also { values[key] = value }

    @Synchronized
    override fun getString(key: String, fallback: String?): String? =
        (values[key] as? String) ?: fallback

    @Synchronized
    override fun putString(key: String, value: String) = Unit.also { values[key] = value }
}
