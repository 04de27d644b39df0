package app.sync

/** The record syncs waiting to run; cleared when the session's caches are dropped. */
object SyncQueue {
    private val pending = java.util.concurrent.ConcurrentLinkedQueue<Any>()

    fun clear() {
        pending.clear()
    }
}
