package androidx.appcompat.app

import app.calls.DispatchRunnable
import java.util.concurrent.Executor

/** AppCompat's serial executor: runs its tasks on [executor] one at a time, in order; [a] hands on the next once one ends. */
class e0_2(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(task: Runnable) {
        tasks.addLast(DispatchRunnable(this, 1, task))
        if (active == null) a()
    }

    @Synchronized
    fun a() {
        active = tasks.removeFirstOrNull()
        active?.let(executor::execute)
    }
}
