package app.ui

import android.content.Context

/**
 * A hook a test or debug build can install for the overlay's capture tap
 * (PermissionUtils.startCaptureFromOverlay): when set, the tap only calls it. The app installs none.
 */
object CaptureActions {
    @Volatile
    @JvmField
    var onProjectionStopped: ((Context) -> Unit)? = null
}
