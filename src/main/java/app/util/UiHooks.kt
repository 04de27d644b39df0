package app.util

/** The overlay's status suppliers, set once by OverlayBootstrap.initialize. */
object UiHooks {
    /** The number of saves waiting in the outbox. */
    @JvmField var pendingCount: (() -> Any?)? = null
    /** The outbox entry that finished last. */
    @JvmField var lastResult: (() -> Any?)? = null
    /** The line on the checks and rules that are on. */
    @JvmField var automationLine: java.util.concurrent.Callable<Any?>? = null
    /** The line on the digests that are on. */
    @JvmField var scheduleLine: java.util.concurrent.Callable<Any?>? = null
    /** Whether the outbox may send now. */
    @JvmField var outboxGate: (() -> Any?)? = null
    /** Refreshes the insights. */
    @JvmField var filterCheck: (() -> Any?)? = null
}
