package app.calls

import android.content.Context
import app.overlay2.OverlayGap
import app.overlay2.OverlayUtils

/**
 * What turning the rail on does when a permission is missing (SetupRows' "showbubble" step,
 * kind 2): the settings page for that gap opens, as the rail switch does.
 */
class BubbleTask(val context: Context, val kind: Int) : (OverlayGap?) -> Unit {
    override fun invoke(gap: OverlayGap?) {
        if (gap != null) OverlayUtils.openSettings(context, gap)
    }
}
