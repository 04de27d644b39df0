package records

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Runs record reads off the calling thread, one at a time. */
object RecordFetcher {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "oqc-records").apply { isDaemon = true } }

    fun submit(query: Callable<*>): Future<*> = executor.submit(query)
}
