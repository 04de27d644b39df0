/*
 * Keeps one menu snapshot per session key, both in a volatile field and on disk under the store's
 * 'snaps' object keyed by that id. Reads go through loadSnapshot, which refresh also uses as its
 * offline fallback. refresh runs MenuLoader.load at most once at a time, then saves the result,
 * caches it and notifies the listeners. An empty session key disables loading, staleness and
 * refresh.
 */
package app.menu2

import app.activity.parse
import app.calls.DispatchReference
import app.capture.model.ApiException
import app.dispatch.AppServices
import app.settings2.ServiceFactory
import app.ui.ActionDispatcher5
import app.ui.ConnectionStore
import app.util.ExceptionUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per-session menu snapshot cache: [loadSnapshot] reads memory then disk, [isStale] checks its age,
 * [refresh] rebuilds the snapshot, persists it and notifies the listeners.
 */
internal class SnapshotCache(
    private val store: AppServices,
    private val prefs: ActionDispatcher5,
    private val sessionKey: () -> Any?,
    private val versionSource: () -> Any?,
    groupProbes: List<String>
) {
    @Volatile
    var snapshot: MenuSnapshot? = null

    @Volatile
    private var refreshing: Boolean = false
    private val clock: () -> Any? = ServiceFactory(6)
    /**
     * Each invocation builds a fresh ProbeGroup from groupProbes (SwitchTask kind 0).
     */
    private val probeSource: () -> Any? = SwitchTask(0, groupProbes)
    val listeners = CopyOnWriteArrayList<Function1<MenuSnapshot, *>>()

    /** The current snapshot ([loadSnapshot]). */
    fun snapshot(): MenuSnapshot? = loadSnapshot()

    /** Memory first (same identity), else disk. */
    fun loadSnapshot(): MenuSnapshot? {
        val id = sessionKey.invoke() as String
        if (id.isEmpty()) return null
        // A cached snapshot from another session is ignored, and disk is read instead.
        snapshot?.let { if (it.identity == id) return it }
        val parsed: MenuSnapshot? = synchronized(store) {
            val snaps = (store.fourth as ConnectionStore).readJsonObject().optJSONObject("snaps")
            MenuSnapshot.parse(snaps?.optJSONObject(id))
        }
        if (parsed != null) snapshot = parsed
        return parsed
    }

    /** Stale when there is no snapshot or it is older than a day. */
    fun isStale(): Boolean {
        if ((sessionKey.invoke() as String).isEmpty()) return false
        val snap = loadSnapshot() ?: return true
        // Age is the clock reading minus the timestamp, in milliseconds; e.g. a snapshot stamped 0
        // turns stale once the clock passes 86,400,000.
        return (clock() as Number).toLong() - snap.timestamp > 86_400_000L
    }

    fun refresh(force: Boolean, loader: Function1<Any?, *>): ResultSink {
        val sessionKey = sessionKey.invoke() as String
        if (sessionKey.isEmpty() || (!force && !isStale())) return AbsentValue.INSTANCE
        // Returning here, before the try, leaves the running refresh's flag untouched; only the
        // call that set it clears it in finally.
        synchronized(this) { if (refreshing) return AbsentValue.INSTANCE; refreshing = true }
        try {
            val snap = try {
                @Suppress("UNCHECKED_CAST")
                MenuLoader.load(
                    prefs() as OdooMenuLoader,
                    versionSource.invoke() as SessionVersion, sessionKey,
                    probeSource() as ProbeGroup, loader as (String) -> Unit
                )
            } catch (e: ApiException) {
                // On API failure with nothing cached, the error itself is returned wrapped in a
                // ScalarValue.
                val offline = loadSnapshot()
                    ?: return ScalarValue(e)
                // The cached snapshot stays in use, with its chunks rebuilt from its notes plus
                // OFFLINE_CACHE and duplicates removed.
                snapshot = offline.copy(chunks = (offline.notes + Chunk.OFFLINE_CACHE).distinct())
                return UnknownValue()
            }
            store.saveSnapshot(snap)
            snapshot = snap
            // Each listener runs in its own try, so one that throws is logged and the others still
            // receive the snapshot.
            for (listener in listeners) try {
                listener(snap)
            } catch (e: Throwable) {
                ExceptionUtils.log(e)
            }
            return NoneValue()
        } finally {
            refreshing = false
        }
    }
}
