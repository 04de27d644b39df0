package app.runtime

import app.dispatch.k_2
import app.dispatch.o_2

/**
 * The transport runtime: its two clocks (event time, uptime), the scheduler that stores events,
 * the uploader and the work initializer.
 */
class h_2(
    @JvmField val eventClock: RuntimeClock,
    @JvmField val uptimeClock: RuntimeClock,
    @JvmField val scheduler: z0.b_2,
    @JvmField val uploader: k_2,
    @JvmField val initializer: o_2,
)
