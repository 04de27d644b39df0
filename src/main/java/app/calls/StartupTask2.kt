package app.calls

import android.content.Context
import app.dispatch.GoogleTasksSource
import app.dispatch.PrefsHolder
import app.form.AppSettings
import app.form.PrefStore
import app.media.AttachVault
import app.media.SessionStore
import app.tasks2.GoogleTasksHelper
import app.ui.ThumbnailCache

/**
 * The modes of [StartupTask] that no caller uses and that stay out of it, moved here unchanged:
 * CLEAR_IMAGE_THUMBNAILS reads ThumbnailCache, SuggestedPaginator and ImageMemoryCache, BROWSE_BACK
 * AppSettings.holder, app.dispatch.PrefsHolder and PrefsMapper, WIPE_ALL_SHARED AttachVault's
 * sessionStoreLazy and a clear() of its folder grants, GOOGLE_TASKS_SOURCE app.dispatch.GoogleTasksSource
 * and GoogleTasksHelper.loadAccount; none of these exists, and the lines alone do not tell what they do.
 */
internal class StartupTask2(
    private val context: Context,
    private val mode: StartupTask.Mode,
) : () -> Any {

    override fun invoke(): Any {
        val state = context
        when (mode) {
            StartupTask.Mode.CLEAR_IMAGE_THUMBNAILS -> {
                // The disk clear is outside runCatching, so its failure stops the remaining steps.
                ThumbnailCache.instance.clear(state)
                // Also drop the in-memory copies.
                runCatching {
                    SuggestedPaginator.activeScroll = null
                    SuggestedPaginator.maxAttempts.clear()
                }
                // Runs even if resetting the paginator failed.
                ImageMemoryCache.entries.clear()
            }

            StartupTask.Mode.BROWSE_BACK -> runCatching {
                // Reads the holder without the lock, then checks again under it. This way only one
                // PrefsHolder is ever created and stored.
                val holder = AppSettings.holder ?: synchronized(AppSettings.instance) {
                    AppSettings.holder
                        ?: PrefsHolder(PrefStore(state, "wpf_nav"), PrefsMapper(4), AppSettings())
                            .also { AppSettings.holder = it }
                }
                // If the store is not a PrefStore, the cast fails and runCatching swallows it.
                val prefs = holder.store as PrefStore
                prefs.removeKey("nav_recents")
                prefs.removeKey("nav_favs")
            }

            StartupTask.Mode.WIPE_ALL_SHARED -> {
                // Initialize the shared storage before touching its files or keys.
                runCatching {
                    AttachVault.init(state)
                    (AttachVault.sessionStoreLazy.value as SessionStore).deleteAll()
                    AttachVault.getStore().clear()
                    // After the wipe, share mode is set back to ASK.
                    AttachVault.getPrefs().putString("share_mode", "ASK")
                }
            }

            StartupTask.Mode.GOOGLE_TASKS_SOURCE -> {
                // Each call builds a new source from the currently loaded account.
                return GoogleTasksSource(GoogleTasksHelper.loadAccount(state), PrefStore(state, 1))
            }
            else -> {}
        }
        // Modes without their own return give Unit.
        return Unit
    }
}
