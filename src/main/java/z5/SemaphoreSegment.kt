package z5

import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * One link of the semaphore's waiter queue: slots for e_2.a waiters, numbered by id, after prev.
 * pointers counts the references that keep the segment in use.
 */
class SemaphoreSegment(val id: Long, val prev: SemaphoreSegment?, var pointers: Int) {
    val acquirers = AtomicReferenceArray<Any?>(e_2.a)
}
