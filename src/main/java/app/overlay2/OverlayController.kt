package app.overlay2

import android.content.Context
import com.synoria.capture.service.OverlayService
import java.lang.ref.WeakReference

/**
 * The capture overlay as the rail's item handlers see it: the service's context, its bubble
 * actions, the activity controller it tracks, and hiding the open panel.
 */
class OverlayController(val service: OverlayService) {
    val context: Context get() = service
    val actions: Any get() = service.bubbleActions

    /** The controller of the activity in front, once one reports. */
    var activityController: WeakReference<Any?> = WeakReference(null)

    /** An outside touch closes the open capture panel. */
    fun hideOverlay() {
        service.panel?.close()
    }

    /** Closes the bubble's menu after a pick (the open panel, as [hideOverlay]). */
    fun dismiss() = hideOverlay()
}
