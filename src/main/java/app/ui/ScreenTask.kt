package app.ui

import android.view.View
import android.widget.FrameLayout

/** A screen opened from the editor (kind 7 opens it without a [screen] of its own: an empty page). */
class ScreenTask(private val screen: Page?, private val kind: Int) : Page() {
    override fun build(p0: Navigator): View = screen?.build(p0) ?: FrameLayout(p0.context)
    override fun getTitle(): String = screen?.title ?: ""
}
