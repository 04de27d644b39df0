package app.domain

import app.shortcut.FormCache
import app.shortcut.ScreenCache

/**
 * The form cache in memory: the per-model form catalog ([ScreenCache]) and the field labels read
 * with it ([FormCache]). The cache clear (TaskDispatcher 6) empties both under [lock].
 */
object DomainCache {
    @JvmField val lock = Any()

    /** The form catalog and its field labels, emptied as one. */
    @JvmField val entries = Entries

    object Entries {
        fun clear() {
            ScreenCache.cache.clear()
            FormCache.cache.clear()
        }
    }
}
