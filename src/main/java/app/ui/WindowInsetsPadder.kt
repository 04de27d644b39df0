package app.ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Pads a view by the window insets: mode 0 by the system window's top and bottom insets, any other
 * mode by the system bars, with the bottom also clearing the keyboard.
 */
internal class WindowInsetsPadder(private val mode: Int) : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        when (mode) {
            0 -> {
                // Only top and bottom; the sides stay unpadded.
                val sb = insets.systemWindowInsetBottom
                view.setPadding(0, insets.systemWindowInsetTop, 0, sb)
            }
            else -> {
                val sdk = android.os.Build.VERSION.SDK_INT
                // From Android R the typed insets are used; older releases fall back to the stable
                // insets.
                val systemTop = if (sdk >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.systemBars()).top else insets.stableInsetTop
                val systemBottom = if (sdk >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.systemBars()).bottom else insets.stableInsetBottom
                // Before R, the system-window bottom reaches the top of the keyboard when it is
                // shown, clamped at 0.
                val keyboardBottom = if (sdk >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.ime()).bottom else maxOf(0, insets.systemWindowInsetBottom)
                // The bottom takes the larger value. For example, a 48 bar with a 300 keyboard
                // gives 300.
                view.setPaddingRelative(0, systemTop, 0, maxOf(keyboardBottom, systemBottom))
            }
        }
        // The insets are returned unconsumed, so children also receive them.
        return insets
    }
}
