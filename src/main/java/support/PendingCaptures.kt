package support

import app.overlay.CaptureRequest
import app.util.PendingCallHolder
import com.synoria.capture.assist.CaptureRoute

/** The capture waiting for the overlay service to open it (one at a time, in [PendingCallHolder]). */
object PendingCaptures {
    @Volatile private var pendingRoute: CaptureRoute? = null

    /**
     * Makes [request] the pending capture, to open with [route] (null: the form picks the record
     * type from the text); [replaced], when given, is only dropped if it is still the pending one.
     */
    fun prepare(request: CaptureRequest, route: CaptureRoute?, replaced: CaptureRequest?): CaptureRequest {
        synchronized(this) {
            if (replaced == null || PendingCallHolder.pending === replaced) {
                PendingCallHolder.pending = request
                pendingRoute = route
            }
        }
        return request
    }

    /** Takes [request] if it is still the pending capture: its route, or null when another one replaced it. */
    fun take(request: CaptureRequest): Pair<CaptureRequest, CaptureRoute?>? = synchronized(this) {
        if (PendingCallHolder.pending !== request) return null
        PendingCallHolder.pending = null
        request to pendingRoute.also { pendingRoute = null }
    }
}
