package app.cache

import org.json.JSONObject

/** One file-cache answer: its data, when it was saved and how old it is now. */
class CacheEntry(@JvmField val value: JSONObject, @JvmField val savedAt: Long, @JvmField val age: Long) {
    val data: JSONObject get() = value
    val json: JSONObject get() = value
    val timestamp: Long get() = savedAt
}
