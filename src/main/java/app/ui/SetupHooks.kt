package app.ui

/** The assistant setup row's suppliers, set once by OverlayBootstrap.initialize. */
object SetupHooks {
    @JvmField var subtitleProvider: (() -> Any?)? = null
    @JvmField var iconProvider: (() -> Any?)? = null
    @JvmField var titleProvider: (() -> Any?)? = null
    @JvmField var actionProvider: java.util.concurrent.Callable<Any?>? = null
}
