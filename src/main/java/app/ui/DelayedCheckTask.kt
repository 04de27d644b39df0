/*
 * A Runnable that rebuilds HomeScreen only while it is visible: mode 0 rebuilds just when the
 * current time text or overlay state differs from the screen's pendingText or overlayEnabled, and
 * any other mode rebuilds whenever the screen is visible.
 */
package app.ui

import app.overlay.OverlayServiceHelper

class DelayedCheckTask(
    val activity: HomeScreen,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Any exception yields null. Null differs from a non-null pendingText and so forces a render.
                val timeText =
                    runCatching { PermissionChecker(activity.context).currentTimeText()?.first }
                        .getOrNull()
                // The time text is read even when the screen is hidden.
                if (activity.visible &&
                    (timeText != activity.pendingText ||
                            OverlayServiceHelper.currentState() != activity.overlayEnabled)
                ) {
                    activity.rebuild()
                }
            }
            else -> if (activity.visible) activity.rebuild()
        }
    }
}
