package app.calls

import q2.Provider

/**
 * Makes the transport's scheduler (z0.a_2): events go to the event store ([store]) and the work
 * scheduler ([scheduler]) plans their upload. [runtime], [backend] and [guard] are the executor,
 * the backend registry and the store's guard it is made with.
 */
class SchedulerFactory(
    @JvmField val runtime: Provider,
    @JvmField val backend: Provider,
    @JvmField val scheduler: Provider,
    @JvmField val store: Provider,
    @JvmField val guard: Provider,
    @JvmField val kind: Int,
) : Provider {
    override fun get(): Any = z0.a_2(scheduler.get() as a1.d, store.get())
}
