package odoo

/** Runs [task] where it is posted: kind 2 on [AppThreads.background], kind 3 on [AppThreads.main]. */
class TaskRunnable(private val task: () -> Any?, private val kind: Int) : Runnable {
    override fun run() {
        task()
    }
}
