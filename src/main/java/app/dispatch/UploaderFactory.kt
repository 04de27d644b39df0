package app.dispatch

import b.a_2 as ContextHolder
import q2.Provider

/**
 * Makes the transport's uploader ([FormPanel]) from the work scheduler and the event store, with
 * the wall clock its next request time is counted from. Its parts are set one by one.
 */
class UploaderFactory : Provider {
    lateinit var contextHolder: ContextHolder
    lateinit var backend: Provider
    lateinit var syncHelper: Provider
    lateinit var scheduler: Provider
    lateinit var runtime: Provider
    lateinit var guard: Provider

    override fun get(): Any =
        FormPanel(scheduler.get() as a1.d, syncHelper.get() as b1.c_2, b1.i_2.Clock { System.currentTimeMillis() })
}
