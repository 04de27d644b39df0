package app.capture.model

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Runs tasks on a shared, bounded thread pool. */
object TaskRunner {
    @JvmField val threadCounter = AtomicInteger()
    private val executor = ThreadPoolExecutor(
        0,                // corePoolSize
        12,               // maximumPoolSize
        20L, TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { r -> Thread(r, "task-pool-${threadCounter.incrementAndGet()}") },
        ThreadPoolExecutor.CallerRunsPolicy(),    // back-pressure: run on the caller when saturated
    )

    /** Invokes a list of tasks (in parallel if asked) and returns their results in the original order. */
    fun <T> invokeAll(tasks: List<() -> T>, parallel: Boolean): List<T> {
        if (tasks.isEmpty()) return emptyList()
        if (!parallel || tasks.size == 1) return tasks.map { it() }

        val futures = tasks.drop(1).map { task -> executor.submit(Callable { runCatching { task() } }) }
        val first = runCatching { tasks[0]() }   // run the first on the caller thread

        val all = ArrayList<Result<T>>(tasks.size)
        all.add(first)
        for (future in futures) {
            val result = try {
                future.get()!!      // blocks until this one finishes
            } catch (e: ExecutionException) {
                Result.failure(e.cause ?: e)
            }
            all.add(result)
        }

        val failure = all.firstOrNull { it.isFailure }
        if (failure != null) throw failure.exceptionOrNull()!!

        return all.map { it.getOrThrow() }
    }

    /**
     * Invokes the given list of tasks as a bulk, with bounded parallelism. Concurrency is bounded with a
     * local counting semaphore.
     *
     * The first task runs on the caller thread; remaining tasks are submitted to the executor and collected
     * in order. Failures are captured as failed [Result]s instead of rethrowing; the list size matches the
     * number of inputs and the order is preserved.
     */
    @JvmStatic
    fun <T> invokeWithLimit(tasks: List<() -> T>, limit: Int = Int.MAX_VALUE): List<Result<T>> {
        if (tasks.isEmpty()) return emptyList()
        if (tasks.size == 1) {
            return tasks.map { task -> runCatching { task() } }
        }
        if (limit < tasks.size) {
            // Each task holds a permit while it runs, so at most [limit] run at once.
            val guard = Semaphore(limit.coerceAtLeast(1))
            return invokeWithLimit(tasks.map { task ->
                val guarded: () -> T = {
                    guard.acquire()
                    try { task() } finally { guard.release() }
                }
                guarded
            })
        }
        val futures = tasks.drop(1).map { task -> executor.submit(Callable { runCatching { task() } }) }
        val seed = listOf(runCatching { tasks[0]() })
        return seed + futures.map { future ->
            try {
                future.get()!!
            } catch (e: ExecutionException) {
                Result.failure(e.cause ?: e)
            }
        }
    }

    /**
     * Runs [tasks] as one job, at most [maxThreads] at once ([coreThreads] at least), and waits for
     * all of them; the first failure in list order is thrown.
     */
    fun runAll(tasks: List<() -> Any?>, coreThreads: Int, maxThreads: Int) {
        invokeWithLimit(tasks, maxOf(coreThreads, maxThreads)).forEach { it.getOrThrow() }
    }

    /** Runs a single task on the shared pool and returns its [Future] (caller decides how to await). */
    @JvmStatic
    fun submit(task: () -> Any?): Future<*> = executor.submit(Callable { task() })

    /** Java callers: the value of one [invokeWithLimit] result; a failed one throws its exception. */
    @JvmStatic
    fun valueOf(result: Any?): Any? = (result as Result<*>).getOrThrow()
}
