package app.lifecycle

import android.app.Activity
import app.startup2.StartupTask
import com.synoria.capture.App

/** Runs each time one of the app's screens comes back to the front. */
object ResumeHook {
    /** Checks the outbox again, on its own low-priority thread (StartupTask kind 0). */
    @JvmStatic
    fun run(activity: Activity) {
        StartupTask(activity.application as App, 0).run()
    }
}
