/*
 * Fades header parts as the attached view scrolls: the divider is fully opaque after 6 dp, and
 * when a subtitle exists the title fades in while the subtitle fades out.
 */
package app.ui3

import android.view.View
import app.activity.MathUtils
import app.util.dpToPixels
import app.util.dpToPixelsFloat

class HeaderScrollListener(val header: HeaderBar) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View, scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        header.divider.alpha = MathUtils.clamp(scrollY.toFloat() / header.context.dpToPixelsFloat(6), 0f, 1f)
        val sub = header.subtitleView ?: return
        val threshold = (sub.bottom - header.context.dpToPixels(8)).toFloat()
        // The title fades in over the 28 dp ending 8 dp above the subtitle's bottom. With the
        // bottom at 100 dp, it fades from scrollY 64 to 92.
        val expandedDy = scrollY.toFloat() - (threshold - header.context.dpToPixelsFloat(28))
        header.titleView.alpha = MathUtils.clamp(expandedDy / header.context.dpToPixelsFloat(28), 0f, 1f)
        sub.alpha = MathUtils.clamp(1f - (scrollY - sub.top) / (sub.height * 0.9f), 0f, 1f)
    }
}
