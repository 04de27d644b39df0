/*
 * Adapts OverlayService.finishCapture into a one-argument function, binding the service,
 * completion flag and result callback it needs.
 */
package app.overlay

import com.synoria.capture.assist.AssistResult
import com.synoria.capture.service.OverlayService
import java.util.concurrent.atomic.AtomicBoolean

class CaptureFinisher(
    val svc: OverlayService, val done: AtomicBoolean, val onResult: (AssistResult) -> Unit,
) : (AssistResult) -> Unit {
    override fun invoke(result: AssistResult) {
        OverlayService.finishCapture(done, svc, onResult, result)
    }
}
