package app.home

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.ui3.PullRefreshDriver
import app.ui3.PullRefreshScrollView
import app.ui3.SpinnerView
import app.util.DesignSettings

/**
 * The pull-to-refresh surface of a list page: the page's column goes into a scroller, a spinner
 * shows above it while pulling, and a completed pull calls [onRefresh].
 */
class ScrimLayout(context: Context, private val onRefresh: () -> Unit) : FrameLayout(context) {
    private val scroller = PullRefreshScrollView(context)
    private val spinner = SpinnerView(context).apply { alpha = 0f }

    /** Bound once the page's column is added; ends the refresh spinner. */
    var driver: PullRefreshDriver? = null

    init {
        super.addView(scroller, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val size = DesignSettings.dpToPixels(context, 32)
        super.addView(spinner, -1, LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    /** The page's column goes into the scroller, which the driver then pulls. */
    override fun addView(child: View) {
        scroller.addView(child)
        driver = PullRefreshDriver(scroller, child, spinner, onRefresh).also { scroller.driver = it }
    }
}
