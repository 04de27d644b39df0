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

    // The same parts under the names a sheet handle's users read.
    val parent: FrameLayout get() = host
    val sheet: BottomSheetLayout get() = panel
    val scrim: View get() = backdrop
    var removed: Boolean
        get() = dismissed
        set(value) { dismissed = value }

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

/** The handle of a shown bottom sheet, under the name the company picker uses. */
typealias SheetHandle = PanelDismisser
