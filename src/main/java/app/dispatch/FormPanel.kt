package app.dispatch

/**
 * The transport's event uploader (the name EventCleanupTask and LogHelper cast to): [holder] the
 * work scheduler that plans the next upload, [view] the event store and [clock] the wall clock the
 * next request time is counted from.
 */
class FormPanel(
    @JvmField val holder: a1.d,
    @JvmField val view: b1.c_2,
    @JvmField val clock: b1.i_2.Clock,
) : k_2
