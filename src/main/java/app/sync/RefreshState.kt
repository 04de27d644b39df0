package app.sync

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/** The Today refresh's state: [running] while one runs, and the account keys whose stored list is missing ([stale]). */
object RefreshState {
    @JvmField val running = AtomicBoolean(false)
    @JvmField val stale: MutableSet<String> = Collections.synchronizedSet(HashSet())
}
