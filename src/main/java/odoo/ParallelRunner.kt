package odoo

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/** Runs several loads at once and waits for all of them. */
object ParallelRunner {
    /** Runs each of [tasks] on its own thread; with [rethrow], the first failure (in list order) is thrown once all have ended. */
    fun runAll(tasks: List<() -> Any?>, rethrow: Boolean) {
        if (tasks.isEmpty()) return
        val pool = Executors.newFixedThreadPool(tasks.size)
        try {
            val futures = tasks.map { task -> pool.submit(Callable { task() }) }
            var failure: Throwable? = null
            for (future in futures) {
                try {
                    future.get()
                } catch (e: ExecutionException) {
                    if (failure == null) failure = e.cause ?: e
                }
            }
            if (rethrow && failure != null) throw failure
        } finally {
            pool.shutdown()
        }
    }
}
