package app.cache

import app.tasks2.ActionRunnable
import app.ui.PayloadHolder
import org.json.JSONObject
import outbox.HistoryStore
import outbox.TextCodec
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Server answers kept on disk (one ".mc" file a key, `{"v":1,"k":key,"at":savedAt,"d":data}`) and
 * in memory, by namespace (server, database and user), kind and key. CacheInitializer sets the
 * directory and the codec; until then nothing is read or written.
 */
object FileCache {
    @JvmField @Volatile var directory: File? = null
    @JvmField @Volatile var store: TextCodec = HistoryStore.PLAIN_MODE
    val cacheDir: File? get() = directory
    val codec: TextCodec get() = store

    /** The entries read or written in this run, by full key. */
    @JvmField val memory = ConcurrentHashMap<String, CacheEntry>()

    /** Full keys whose background refresh is queued or running. */
    @JvmField val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmField val clock = Clock()
    private val refresher = Executors.newSingleThreadExecutor()

    class Clock {
        fun now(): Long = System.currentTimeMillis()
        fun run(): Long = now()
    }

    private fun fullKey(namespace: String, kind: String, key: String) = "$namespace|$kind|$key"

    /** The file of a full key: a hash of it, so any key makes a valid name. */
    fun fileFor(dir: File, key: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return File(dir, hash.take(16).joinToString("") { "%02x".format(it) } + ".mc")
    }

    /** The saved answer, or null when there is none (or no namespace yet). */
    @JvmStatic
    fun read(namespace: String?, kind: String, key: String): CacheEntry? {
        if (namespace == null) return null
        val k = fullKey(namespace, kind, key)
        val now = clock.now()
        memory[k]?.let { return CacheEntry(it.value, it.savedAt, now - it.savedAt) }
        val dir = directory ?: return null
        val o = synchronized(this) {
            val f = fileFor(dir, k)
            if (!f.exists()) return null
            PayloadHolder(f, store).readJsonObject()
        }
        // A file of another key (a hash clash) or another format counts as a miss.
        if (o.optString("k") != k || o.optInt("v") != 1) return null
        val data = o.optJSONObject("d") ?: return null
        val at = o.optLong("at")
        val entry = CacheEntry(data, at, now - at)
        memory[k] = entry
        return entry
    }

    @JvmStatic
    fun write(namespace: String?, kind: String, key: String, data: JSONObject) {
        if (namespace == null) return
        val k = fullKey(namespace, kind, key)
        val at = clock.now()
        memory[k] = CacheEntry(data, at, 0L)
        val dir = directory ?: return
        synchronized(this) {
            runCatching {
                PayloadHolder(fileFor(dir, k), store).writeFileText(
                    JSONObject().put("v", 1).put("k", k).put("at", at).put("d", data).toString())
            }
        }
    }

    /** Runs [task] in the background to refresh this entry, unless a refresh of it is already queued. */
    @JvmStatic
    fun prefetch(namespace: String?, kind: String, key: String, task: () -> Any?) {
        if (namespace == null) return
        val k = fullKey(namespace, kind, key)
        if (!pending.add(k)) return
        refresher.execute(ActionRunnable({ task(); Unit }, 16, k))
    }

    @JvmStatic
    fun scheduleRefresh(namespace: String?, kind: String, key: String, task: () -> Any?) = prefetch(namespace, kind, key, task)

    /** Drops every entry of [key] (any kind) in [namespace]. */
    @JvmStatic
    fun invalidate(namespace: String?, key: String) {
        if (namespace == null) return
        val prefix = "$namespace|"
        val gone = memory.keys.filter { it.startsWith(prefix) && it.endsWith("|$key") }
        val dir = directory
        synchronized(this) {
            for (k in gone) {
                memory.remove(k)
                if (dir != null) runCatching { fileFor(dir, k).delete() }
            }
            // Entries saved by an earlier run are only known by their file.
            if (dir != null) for (f in dir.listFiles { f -> f.name.endsWith(".mc") } ?: emptyArray()) {
                val k = runCatching { PayloadHolder(f, store).readJsonObject().optString("k") }.getOrDefault("")
                if (k.startsWith(prefix) && k.endsWith("|$key")) runCatching { f.delete() }
            }
        }
    }

    /** Drops every entry, in memory and on disk. */
    @JvmStatic
    fun clear() {
        memory.clear()
        val dir = directory ?: return
        synchronized(this) {
            for (f in dir.listFiles { f -> f.name.endsWith(".mc") } ?: emptyArray()) runCatching { f.delete() }
        }
    }
}
