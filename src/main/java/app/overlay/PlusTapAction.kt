/*
 * Wraps an OverlayService as a serializable no-argument function that calls onPlusTapped.
 */
package app.overlay

import com.synoria.capture.service.OverlayService
import java.io.Serializable

class PlusTapAction(val service: OverlayService) : () -> Unit, Serializable {
    override fun invoke() {
        service.onPlusTapped()
    }
}
