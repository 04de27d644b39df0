/*
 * Watches activity starts and asks the bubble controller to show the bubble again when
 * MainActivity starts with a main-action intent, only while the controller's timer snapshot says
 * enabled; other lifecycle callbacks do nothing.
 */
package app.bubble

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

/** Shows the bubble again when the app's MainActivity is launched, if enabled in the settings. */
class ActivityWatcher(private val service: BubbleController) : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        if (!service.timers.snapshot.enabled) return
        // Matches by simple class name, so a MainActivity in any package qualifies; starts with
        // another action or no intent are ignored.
        if (activity.javaClass.simpleName == "MainActivity" &&
            activity.intent?.action == Intent.ACTION_MAIN
        ) {
            service.showAgain()
        }
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
