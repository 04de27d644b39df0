/*
 * Acts as a no-argument callback whose behaviour is chosen by an integer kind set at construction.
 * Most kinds just call back() on the Navigator, and a few push a new page. Kinds 9 and 10 lazily
 * create the shared navigation store under a lock and delete one stored key. They then show a
 * confirmation message even if that step threw, because runCatching swallows the failure. Kind 13
 * is the only branch that returns a value other than Unit.
 */
package app.ui

import app.Simulator
import storage.StoreCallbacks as StoreFactory
import app.activity3.OdooClientWrapper
import org.json.JSONObject
import app.action.DemoScreen
import overlay.PanelScreen
import app.form.AppSettings
import app.form.PrefStore
import app.dispatch.OdooSyncHelper as StoreHandle

class HostCallback : () -> Any {
    private val kind: Int
    private val screen: Navigator

    constructor(sim: Simulator, screen: Navigator, kind: Int) {
        this.kind = kind
        this.screen = screen
    }

    constructor(screen: Navigator, kind: Int) {
        this.kind = kind
        this.screen = screen
    }

    override fun invoke(): Any {
        when (kind) {
            0 -> screen.back()
            1 -> screen.back()
            2 -> screen.back()
            3 -> screen.back()
            4 -> screen.back()
            5 -> screen.back()
            6 -> screen.back()
            7 -> screen.back()
            8 -> screen.back()
            9 -> run {
                // runCatching discards any failure from the context lookup, store creation, the
                // PrefStore cast or the key removal, so the message below is shown either way.
                runCatching {
                    val ctx = screen.getContext()
                    val factory = StoreFactory(4)
                    // The navigation store is created once and shared.
                    var handle = AppSettings.tracker
                    // Double-checked: the unlocked read skips the lock once the tracker exists.
                    // The second read inside synchronized stops two threads from each building a
                    // StoreHandle and overwriting the other's.
                    if (handle == null) {
                        synchronized(AppSettings.INSTANCE) {
                            handle = AppSettings.tracker
                            if (handle == null) {
                                handle = StoreHandle(PrefStore(ctx, "wpf_nav"), factory, AppSettings())
                                AppSettings.tracker = handle
                            }
                        }
                    }
                    (handle!!.store as PrefStore).removeKey("nav_recents")
                }
                screen.showMessage("Recents cleared")
            }
            10 -> run {
                runCatching {
                    val ctx = screen.getContext()
                    val factory = StoreFactory(4)
                    // The navigation store is created once and shared.
                    var handle = AppSettings.tracker
                    if (handle == null) {
                        synchronized(AppSettings.INSTANCE) {
                            handle = AppSettings.tracker
                            if (handle == null) {
                                handle = StoreHandle(PrefStore(ctx, "wpf_nav"), factory, AppSettings())
                                AppSettings.tracker = handle
                            }
                        }
                    }
                    (handle!!.store as PrefStore).removeKey("nav_favs")
                }
                screen.showMessage("Favourites cleared")
            }
            11 -> screen.back()
            12 -> screen.navigateTo(SettingsPage())
            // The caller receives an OdooClientWrapper built from the screen's client and an empty
            // JSON object, not Unit.
            13 -> return OdooClientWrapper(screen.getClient(), JSONObject())
            14 -> screen.back()
            15 -> screen.back()
            16 -> screen.back()
            17 -> screen.back()
            18 -> screen.back()
            19 -> screen.back()
            20 -> screen.navigateTo(ScreenPage(2))
            21 -> screen.back()
            22 -> screen.back()
            23 -> screen.back()
            24 -> screen.navigateTo(DemoScreen())
            25 -> screen.back()
            26 -> screen.navigateTo(PanelScreen(2))
            27 -> screen.back()
            28 -> screen.back()
            else -> screen.back()
        }
        return Unit
    }
}
