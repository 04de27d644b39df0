package app.util

import android.content.Context

/**
 * A page outside the app that a health-check fix opens (the ad-block address list); [current] is the
 * one set for this phone, null when there is none.
 */
abstract class ExternalOpener {
    abstract fun open(context: Context)

    companion object {
        @JvmStatic
        var current: ExternalOpener? = null
    }
}
