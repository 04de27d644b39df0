/*
 * Keeps a view's whole bounds excluded from system gestures by recomputing the rectangle on every
 * layout change.
 */
package app.overlay

import android.graphics.Rect
import android.os.Build
import android.view.View
import app.util.ListUtils

/**
 * Excludes the whole view from system gestures whenever its layout
 * changes (API 29+).
 */
class GestureExclusionListener(private val kind: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // The rect is in view-local coordinates taken from the new size. Below API 29 it is built
        // but not applied.
        val r = Rect(0, 0, right - left, bottom - top)
        if (Build.VERSION.SDK_INT >= 29) {
            v.systemGestureExclusionRects = ListUtils.singletonListOf(r)
        }
    }
}
