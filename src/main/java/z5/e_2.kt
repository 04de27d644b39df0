package z5

/**
 * Constants of the semaphore's waiter queue.
 */
object e_2 {
    /**
     * How many waiters one SemaphoreSegment holds.
     */
    @JvmField
    val a: Int = 16
}
