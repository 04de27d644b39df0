package app.runtime

import app.dispatch.TaggedRunnable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The transport runtime's executor: one background thread, each task wrapped so that its failure
 * is logged (TaggedRunnable 18) instead of ending the thread.
 */
class RuntimeModule : q2.Provider {
    override fun get(): Any {
        val worker = Executors.newSingleThreadExecutor()
        return Executor { task -> worker.execute(TaggedRunnable(18, task)) }
    }

    companion object {
        @JvmField
        val instance = RuntimeModule()
    }
}
