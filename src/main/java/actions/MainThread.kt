package actions

import android.os.Handler
import android.os.Looper

/** The main thread, for workers that hand their result back to the UI. */
object MainThread {
    @JvmField val handler = Handler(Looper.getMainLooper())
}
