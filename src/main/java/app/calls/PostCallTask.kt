package app.calls

import android.app.KeyguardManager
import android.content.Context

/**
 * Opens the post-call sheet for the ended call [extra] with its lookup [payload], unless the
 * screen is locked; [target] is the application context. Was TaskRunnable's task 1.
 */
class PostCallTask(val target: Any?, val extra: Any?, val payload: Any?) : Runnable {
    override fun run() {
        val appCtx = target as Context
        val call = extra as CallRecord
        val matchInfo = payload as LookupResult

            val keyguard = appCtx.getSystemService("keyguard") as KeyguardManager
            if (!keyguard.isKeyguardLocked) CallOverlayManager.showOverlay(appCtx, CallDetails(call, matchInfo), false)
    }
}
