/*
 * Runs one step as each activity is created: on API 29 and later, the window's decor view is
 * passed to CompatApi.disableForceDark. Any Throwable from that is logged through ExceptionUtils,
 * so activity creation goes on. Every other lifecycle callback does nothing.
 */
package device

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import app.calls.CompatApi
import app.util.ExceptionUtils

class EdgeToEdgeLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        try {
            // Reading the decor view happens inside the try as well, so a failure there is logged
            // too.
            val decor = activity.window.decorView
            if (Build.VERSION.SDK_INT >= 29) {
                CompatApi.disableForceDark(decor)
            }
        } catch (e: Throwable) {
            ExceptionUtils.log(e)
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
