package app.dispatch

import android.app.Application
import m.c_2

/**
 * The two steps a recreate posts around the relaunch (ViewFactory2 22), chosen by [kind]:
 * 11 marks [value] as the token of the activity being recreated on the callbacks in [target];
 * 12 unregisters those callbacks ([value]) from the application in [target].
 */
class DeferredAction(private val target: Any, private val kind: Int, private val value: Any) : Runnable {
    override fun run() {
        when (kind) {
            11 -> (target as c_2).a = value
            12 -> (target as Application).unregisterActivityLifecycleCallbacks(value as c_2)
        }
    }
}
