package odoo

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Where Odoo work runs: [main] for the UI, [background] for calls to the server. */
object AppThreads {
    @JvmField val main = Handler(Looper.getMainLooper())

    @JvmField val background: ExecutorService = Executors.newCachedThreadPool()

    /** The threads are app-wide, so every caller shares this one instance. */
    @JvmStatic val shared: AppThreads get() = this

    /** The threads for [context]: the same app-wide pair whatever the context. */
    fun forContext(context: Context): AppThreads = this
}
