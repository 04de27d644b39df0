package app.cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Answers kept in memory for this run, by key, each with the time it was stored. A read names how
 * old an answer may be; an older one is dropped.
 */
object MemoryCache {
    class Entry(val value: Any?, val savedAt: Long)

    val entries = ConcurrentHashMap<String, Entry>()

    /** The value stored under [key] if it is younger than [ttl] ms, else null. */
    fun get(ttl: Long, key: String): Any? {
        val entry = entries[key] ?: return null
        if (System.currentTimeMillis() - entry.savedAt > ttl) {
            entries.remove(key, entry)
            return null
        }
        return entry.value
    }

    fun put(value: Any?, key: String) {
        entries[key] = Entry(value, System.currentTimeMillis())
    }

    /** The value stored under [key], else [compute]'s answer, which is then stored. */
    fun getOrCompute(key: String, compute: () -> Any?): Any? {
        entries[key]?.let { return it.value }
        val value = compute()
        put(value, key)
        return value
    }

    fun removeKeysContaining(part: String) {
        entries.keys.removeIf { it.contains(part) }
    }
}
