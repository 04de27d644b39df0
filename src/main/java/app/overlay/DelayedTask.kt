package app.overlay

import app.capture.model.CacheInitializer
import app.media.AttachVault

/**
 * The app's deferred start-up work; [kind] picks it: 0 the first snapshot refresh, posted by App
 * 1.5 s after the cache folder is set up; 1 the "oqc-purge" thread of AppContainer.init, which
 * drops the stale attachment-vault entries. Kinds 3 (StoreFactory, on the overlay's handler) and
 * 4 (after the logout's cookie clearing) have no body of their own.
 */
class DelayedTask @JvmOverloads constructor(private val kind: Int = 0) : Runnable {
    override fun run() {
        when (kind) {
            0 -> CacheInitializer.INSTANCE.refresh(false)
            1 -> AttachVault.prune(LinkedHashSet())
        }
    }
}
