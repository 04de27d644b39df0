/*
 * Sends the keyboard's bottom inset, in pixels, to a KeyboardInsetHandler on each frame of a
 * window insets animation. It sends it once more from the root view's current insets when the
 * animation ends, and then calls the QuickActions hook. The continue-on-subtree dispatch mode lets
 * child views receive the animation too.
 */
package device

import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.annotation.RequiresApi
import app.ui.KeyboardInsetHandler
import app.ui.QuickActions
import app.ui.TouchInterceptLayout

@RequiresApi(30)
internal class ImeAnimationCallback(
    val imeSink: KeyboardInsetHandler,
    val rootView: TouchInterceptLayout,
    val finishHook: QuickActions,
) : WindowInsetsAnimation.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
    override fun onProgress(ins: WindowInsets, running: MutableList<WindowInsetsAnimation>): WindowInsets {
        imeSink(
            if (Build.VERSION.SDK_INT >= 30) {
                ins.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                @Suppress("DEPRECATION") maxOf(0, ins.systemWindowInsetBottom - ins.stableInsetBottom)
            },
        )
        return ins
    }

    override fun onEnd(animation: WindowInsetsAnimation) {
        // rootWindowInsets is null while the view is detached; the handler is then skipped, but
        // finishHook still runs.
        rootView.rootWindowInsets?.let {
            imeSink(
                if (Build.VERSION.SDK_INT >= 30) {
                    it.getInsets(WindowInsets.Type.ime()).bottom
                } else {
                    @Suppress("DEPRECATION") maxOf(0, it.systemWindowInsetBottom - it.stableInsetBottom)
                },
            )
        }
        finishHook()
    }
}
