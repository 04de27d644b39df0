package app.odoo.sync

import app.capture.model.ApiException
import app.capture.model.SessionManager
import app.company.CompanyContext
import java.io.IOException

/**
 * The lookup repository: snapshots saved in [cache] per company and keys, fetched through
 * [backend] when missing, over a minute old or forced.
 */
class BackendCache(private val cache: SnapshotCache, private val backend: () -> ContextBackend) {

    private fun scope(): String = "c" + CompanyContext.getCompanyId()

    private fun signature(keys: ScreenKeys, kinds: Set<RecordKind>): String =
        keys.toKey() + "|" + kinds.map { it.name }.sorted().joinToString(",")

    /** The saved snapshot for [keys] and [kinds], or null. */
    fun cachedSnapshot(keys: ScreenKeys, kinds: Set<RecordKind>): ContextSnapshot? =
        cache.getSnapshot(scope(), signature(keys, kinds))?.first

    /** Ready, Offline (with the saved snapshot, if any), Failed, OpenFilter (not logged in) or NoFilter (no keys). */
    fun refreshSnapshot(keys: ScreenKeys, kinds: Set<RecordKind>, force: Boolean): Outcome {
        if (keys.isEmpty) return NoFilter.INSTANCE
        val scope = scope()
        val signature = signature(keys, kinds)
        val saved = cache.getSnapshot(scope, signature)
        if (!force && saved != null && !saved.second) return Ready(saved.first)
        if (!SessionManager.instance.isLoggedIn) return OpenFilter.INSTANCE
        return try {
            val snapshot = backend().load(keys, kinds)
            cache.putSnapshot(scope, signature, snapshot)
            if (!snapshot.isEmpty()) backend().remember(keys)
            Ready(snapshot)
        } catch (e: ApiException) {
            if (e.offline == true) Offline(saved?.first?.copy(offline = true), keys) else Failed(e.message ?: "Odoo lookup failed.")
        } catch (e: IOException) {
            Offline(saved?.first?.copy(offline = true), keys)
        }
    }
}
