package app.ui3

import android.view.View
import android.widget.FrameLayout
import app.util.DesignSettings

class PanelDismisser(
    @JvmField val backdrop: View,
    @JvmField val panel: BottomSheetLayout,
    @JvmField val host: FrameLayout,
    @JvmField val onDismiss: () -> Unit
) {
    var dismissed = false

    fun dismiss() {
        // Only the first call has an effect; later calls return at once.
        if (dismissed) return
        dismissed = true

        val f = DismissAction(this, 2)

        // Skip the animation when reduced motion is on
        if (DesignSettings.isReduceMotion(host.context)) { f(); return }

        // Slide the panel down and fade the backdrop

        panel.animate()
            .translationY(panel.height.toFloat())
            .setDuration(250L)
            .setInterpolator(Animations.STANDARD_INTERPOLATOR)
            .withEndAction { f() }
            .start()

        // The backdrop fade uses the same 250ms duration but has no end action.
        backdrop.animate().alpha(0f).setDuration(250L).start()
    }

    /** Removes the sheet and backdrop at once, without the slide. */
    fun dismissImmediate() {
        if (dismissed) return
        dismissed = true
        DismissAction(this, 2).invoke()
    }
}
