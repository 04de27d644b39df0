package app.dispatch

import app.codec.Codecs
import app.ui.LocalCache

/** The calls' lookup store: its [store] file, the [codec] of its cache, and the [lock] reads and writes hold. */
class CachedStore {
    @JvmField var store: LocalCache? = null
    @JvmField var codec: Codecs? = null
    @JvmField var lock: Any? = null
}
