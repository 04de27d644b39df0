package app.activity3

import android.content.Context

/** ServiceContainer's static side (ServiceContainer.lock): what the session's sign-out asks of it. */
class BoundMode {
    /** Signing out drops the shared container with its plan files and settings ([PlanUtils.clearCache]). */
    fun signOut(context: Context) = PlanUtils.clearCache(context)
}
