package app.workspace

import java.util.concurrent.atomic.AtomicInteger

/** Hands out the ids of new workspace tabs. */
object TabIds {
    private val last = AtomicInteger()

    fun nextId(): Int = last.incrementAndGet()
}
