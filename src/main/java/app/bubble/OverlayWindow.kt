/*
 * Keeps a one-pixel overlay view in the window manager and stores the bar evidence read through
 * it. The view gets a system UI visibility listener built on this window. updateEvidence stores a
 * new Evidence and runs the listener only when it differs by data-class equality, and returns
 * whether it did.
 */
package app.bubble

import android.view.View
import android.view.WindowManager
import com.synoria.capture.service.OverlayService
import overlay.OverlayView

class OverlayWindow(
    service: OverlayService,
    val windowManager: WindowManager,
    val listener: () -> Any?,
) {
    var evidence = Evidence(null, null, null, 0, 0)
    val view = OverlayView(this, service).also {
        it.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
        it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    // One pixel wide, full-height overlay strip that takes no focus or touches
    val layoutParams = WindowManager.LayoutParams(1, -1, 2038, 24, -3).also {
        it.gravity = 8388659
    }
    var stripHeightPx = 0
    /** The keyboard's height above the navigation bar, 0 without a keyboard. */
    var imeInset = 0
    var stripHeightBarsVisiblePx = 0
    var statusFlags = 0
    var attached = false

    fun attach() {
        if (!attached) {
            // If addView throws, attached stays false, so a later attach tries again.
            runCatching {
                windowManager.addView(view, layoutParams)
                attached = true
            }
        }
    }

    /**
     * Example: strips of 2000 and 2100 px with an 800 px keyboard give 2900.
     */
    fun maxStripHeight(): Int = maxOf(stripHeightPx, stripHeightBarsVisiblePx) + imeInset

    fun updateEvidence(value: Evidence): Boolean {
        if (value == evidence) return false
        evidence = value
        listener()
        return true
    }
}
