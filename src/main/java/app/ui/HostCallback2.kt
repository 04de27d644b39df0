package app.ui

import app.Simulator
import outbox.StoreFactory
import app.form.AppSettings
import app.form.PrefStore
import shared.StoreHandle

/**
 * HostCallback's kinds 9 and 10 (clear the navigation recents / favourites) and its Simulator
 * constructor, moved here unchanged: nothing builds them, and app.Simulator and
 * shared.StoreHandle exist nowhere (NavigationAction clears the same keys).
 */
class HostCallback2 : () -> Any {
    private val kind: Int
    private val screen: Navigator

    /**
     * The sim argument is accepted but not kept; both constructors store only screen and kind.
     */
    constructor(sim: Simulator, screen: Navigator, kind: Int) {
        this.kind = kind
        this.screen = screen
    }

    override fun invoke(): Any {
        when (kind) {
            9 -> run {
                // A failure to open the store or delete the key is swallowed here, and the message
                // below is still shown.
                runCatching {
                    val ctx = screen.getContext()
                    val factory = StoreFactory(4)
                    // The navigation store is created once and shared.
                    var handle = AppSettings.navStore
                    if (handle == null) {
                        // Re-read under the lock so that two callers racing past the first null
                        // check don't both create a store.
                        synchronized(AppSettings.INSTANCE) {
                            handle = AppSettings.navStore
                            if (handle == null) {
                                handle = StoreHandle(PrefStore(ctx, "wpf_nav"), factory, AppSettings())
                                AppSettings.navStore = handle
                            }
                        }
                    }
                    (handle!!.store as PrefStore).deleteValue("nav_recents")
                }
                screen.setTitle("Recents cleared")
            }
            10 -> run {
                // Same as kind 9, but this clears the favourites key instead of the recents key.
                runCatching {
                    val ctx = screen.getContext()
                    val factory = StoreFactory(4)
                    // The navigation store is created once and shared.
                    var handle = AppSettings.navStore
                    if (handle == null) {
                        synchronized(AppSettings.INSTANCE) {
                            handle = AppSettings.navStore
                            if (handle == null) {
                                handle = StoreHandle(PrefStore(ctx, "wpf_nav"), factory, AppSettings())
                                AppSettings.navStore = handle
                            }
                        }
                    }
                    (handle!!.store as PrefStore).deleteValue("nav_favs")
                }
                screen.setTitle("Favourites cleared")
            }
        }
        return Unit
    }
}
