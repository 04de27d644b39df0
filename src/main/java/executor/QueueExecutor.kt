package executor

/** The event store's guard: execute(section) runs the critical section (a c1.b_2) while the store is held and returns its result. */
interface QueueExecutor {
    fun execute(section: Any): Any?
}
