package app.util

import android.content.Context
import app.ui.Page
import java.util.function.Supplier

/**
 * Entry points other modules may register: pages, a capture launcher and handlers for links.
 * Each stays null until registered, and callers then fall back to their built-in behaviour.
 */
object UrlHandler {
    /** Builds the My day page. */
    @Volatile @JvmField var myDay: (() -> Any?)? = null

    /** Builds the lead queue page. */
    @Volatile @JvmField var leadQueue: (() -> Any?)? = null

    /** The source of queued leads. */
    @Volatile @JvmField var leadSource: Any? = null

    /** Starts a capture of the given record type (null: let the user pick) with a text. */
    @Volatile @JvmField var launcher: ((Context, String?, String) -> Unit)? = null

    /** Supplies the page shown for an action shortcut in place of the default one. */
    @Volatile @JvmField var actionPageProvider: Supplier<Page>? = null

    /** Opens a record link itself instead of the browser. */
    @Volatile @JvmField var recordOpener: RecordOpener? = null

    /** Handles a link before the app does; true when it took it. */
    @Volatile @JvmField var interceptor: ((Context, String) -> Boolean)? = null

    /** The capture self-check, when one is installed. */
    @Volatile @JvmField var selfCheck: Any? = null

    /** [selfCheck] under the name SettingsSection's Capture row reads (AppState.odoo). */
    val odoo: Any? get() = selfCheck

    /** The record dispatcher and ambient capture, when installed. */
    @Volatile @JvmField var dispatcher: Any? = null
    @Volatile @JvmField var ambient: Any? = null

    fun interface RecordOpener {
        fun open(context: Context, url: String, title: String)
    }
}
