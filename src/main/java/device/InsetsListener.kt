/*
 * Handles applied window insets by kind. Kind 0 treats the target as a KeyboardInsetHandler and
 * passes it the keyboard's bottom inset. Any other kind treats the target as a
 * ContextToolbarOverlay and reposts its scanning runnable. Both paths return the insets unchanged.
 */
package device

import android.os.Build
import android.view.View
import android.view.WindowInsets
import overlay.ContextToolbarOverlay
import app.ui.KeyboardInsetHandler

class InsetsListener(val kind: Int, val target: Any) : View.OnApplyWindowInsetsListener {
    @Suppress("ConstantConditionIf")
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        when (kind) {
            0 -> {
                val self = target as KeyboardInsetHandler
                self(
                    if (Build.VERSION.SDK_INT >= 30) {
                        insets.getInsets(WindowInsets.Type.ime()).bottom
                    } else {
                        // Before API 30, the height is the system-window bottom minus the stable
                        // bottom, floored at 0; for example, 1000 − 120 = 880.
                        @Suppress("DEPRECATION") maxOf(
                            0, insets.systemWindowInsetBottom - insets.stableInsetBottom
                        )
                    },
                )
                return insets
            }
        }
        // A target whose type does not match its kind throws a ClassCastException.
        val self = target as ContextToolbarOverlay
        // Removing first keeps at most one layout update queued.
        self.handler.removeCallbacks(self.scanning)
        self.handler.post(self.scanning)
        return insets
    }
}
