package app.calls

import app.capture.model.SessionManager
import app.dispatch.AppServices

/**
 * The call host's background task, queued once detection starts (was ViewFactory2 kind 1): loads
 * the number cache from disk, then at most every three hours, once logged in, stores the number
 * index (CallIndexer) as found lookups.
 */
class CallIndexTask(val host: CallHost) : Runnable {
    override fun run() {
        runCatching {
            val leads = host.odooHelper.first as AppServices
            // Failures here are swallowed so the indexing check below still runs.
            synchronized(leads.third!!) { leads.entries() }
        }
        // 10_800_000 ms is 3 hours between indexing runs.
        if (System.currentTimeMillis() - CallOverlayManager.lastIndexAt >= 10_800_000L) {
            // Blocks the running thread for 15 s before checking the login.
            runCatching { Thread.sleep(15_000L) }
            val loggedIn = runCatching { SessionManager.instance.isLoggedIn }.getOrDefault(false)
            if (loggedIn) {
                // Stamped before indexing, so a run that throws still counts as an attempt.
                CallOverlayManager.lastIndexAt = System.currentTimeMillis()
                val indexed = runCatching {
                    val indexer = host.indexer
                    var count = 0
                    try {
                        val client = SessionManager.instance.client()
                        val key = CallIndexer.indexKey(client)
                        val fields = indexer.fetch(client)
                        count = AppServices.setResult(indexer.store, key, fields)
                    } catch (e: Exception) {
                        // count stays 0 so the next run retries sooner
                    }
                    count
                }.getOrDefault(0)
                // Backdating by 10_200_000 ms leaves 600_000 ms, so a run that indexed nothing
                // becomes due again after 10 minutes instead of 3 hours.
                if (indexed == 0) CallOverlayManager.lastIndexAt = System.currentTimeMillis() - 10_200_000L
            }
        }
    }
}
