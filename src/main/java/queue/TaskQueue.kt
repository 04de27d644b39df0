package queue

/** The transport's event store, as the work initializer holds it (its guard is an executor.QueueExecutor). */
interface TaskQueue
