/*
 * Sets the card's width to the parent's width times child over origin, in integer math (for
 * example 1080 × 1 / 3 = 360 px), or to 0 when origin is 0, and then requests layout.
 */
package app.ui

import android.view.View
import android.widget.FrameLayout

internal class ProportionalWidthUpdater(
    private val cardView: View, private val origin: Int, private val parent: ContentFrame, private val child: Int
) : Runnable {
    override fun run() {
        (cardView.layoutParams as FrameLayout.LayoutParams).let {
            it.width = if (origin == 0) 0 else parent.width * child / origin
            cardView.layoutParams = it
        }
        cardView.requestLayout()
    }
}
