package app.util

import android.content.Context

/**
 * The application context, set once at start by whoever runs first; null until then. instance,
 * appContext and app are other names for the same value.
 */
object AppContextHolder {
    @JvmField
    @Volatile
    var context: Context? = null

    var instance: Context?
        get() = context
        set(value) {
            context = value
        }

    var appContext: Context?
        get() = context
        set(value) {
            context = value
        }

    val app: Context?
        get() = context

    var appCtx: Context?
        get() = context
        set(value) {
            context = value
        }
}

/** The holder under the name the setup rows use. */
typealias AppContext = AppContextHolder
