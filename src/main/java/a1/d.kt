package a1

import android.util.Log
import app.runtime.a_2
import app.runtime.b_2

/**
 * The transport's work scheduler and the store step it runs, by [kind]: 0 = the work scheduler
 * (context, event store, config); 6 = storing one event (store, destination, event), run under the
 * store's lock by j().
 */
class d(
    @JvmField val primary: Any?,
    @JvmField val secondary: Any?,
    @JvmField val tertiary: Any?,
    @JvmField val kind: Int,
) : c1.b_2 {
    /** Destinations waiting for an upload, with their attempt number. */
    private val pending = HashMap<b_2, Int>()

    /** The upload request role (CctBackend.send): [c] the URL, [d_2] the request batch, [e] the API key or null. */
    val c: Any? get() = primary
    val d_2: Any? get() = secondary
    val e: Any? get() = tertiary

    override fun j(): Any? = (primary as b1.i_2).persist(secondary as b_2, tertiary as a_2)

    /** Schedules an upload for the destination; unless forced, one already waiting stays as it is. */
    fun I(destination: b_2, attempt: Int, force: Boolean) {
        synchronized(pending) {
            if (!force && pending.containsKey(destination)) {
                Log.d("TransportRuntime.JobInfoScheduler", "Upload for context $destination is already scheduled. Returning...")
                return
            }
            pending[destination] = attempt
        }
    }

    /** The destination's upload has run, so it waits no more and the next request schedules it again. */
    fun ran(destination: b_2) {
        synchronized(pending) { pending.remove(destination) }
    }
}
