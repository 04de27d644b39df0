package app.activity

import app.menu2.Chunk
import app.settings2.CaptureHub

/**
 * Widget-script `WidgetKit` namespace surface: `hasMenu(model)` and
 * `getMenuNamesOrDefault(options)`, both reading the active session.
 */
internal object WidgetKit {

    /**
     * Whether a non-builtin menu entry exists for [model]. Returns `true`
     * when no menu snapshot can be loaded, the snapshot is empty, or it
     * carries the [Chunk.NO_MENUS] marker.
     */
    fun hasMenu(model: String): Boolean {
        val cache = runCatching {
            // A load failure or a missing session gives true, just as a missing snapshot does.
            CaptureHub.version()
        }.getOrNull() ?: return true
        // An empty snapshot or the NO_MENUS marker also gives true rather than false.
        if (cache.entries.isEmpty() || cache.chunks.contains(Chunk.NO_MENUS)) return true
        return cache.entries.any { !it.builtin && it.model == model }
    }

    /**
     * Non-null type ids of the active session's records; [options] when
     * there is no enabled session, nothing was found, or loading failed.
     */
    fun getMenuNamesOrDefault(
        options: List<String>,
    ): List<String> {
        return try {
            ActivityHolder.instance
                ?.takeIf { it.getWorkspaceState().workspaces.isNotEmpty() }
                ?.getDistinctNewRecords()
                ?.mapNotNull { it.typeId }
                ?.takeIf { it.isNotEmpty() }
                ?: options
        } catch (e: Throwable) {
            options
        }
    }
}
