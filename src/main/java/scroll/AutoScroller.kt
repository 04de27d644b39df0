package scroll

import android.view.View
import android.widget.ListView

/**
 * Scrolls [listView] on its own while a drag holds near its edge (the TaggedRunnable of kind 6 is
 * its animation step). [scroller] is the speed ramp, [animating] whether the step runs, and
 * [needsReset] / [needsCancel] ask the next step to restart the ramp / cancel the list's own touch
 * handling first.
 */
class AutoScroller(val listView: ListView) {
    val target: View get() = listView
    val scroller = Ramp()
    var animating = false
    var needsReset = false
    var needsCancel = false

    /** True while the list can still scroll the way the ramp moves it. */
    fun shouldAnimate(): Boolean {
        val direction = Math.signum(scroller.deltaY).toInt()
        return direction != 0 && listView.canScrollList(direction)
    }

    /**
     * The speed ramp: it rises over [rampUpDuration] ms from [startTime] to 1 and, once [stopTime]
     * is set (-1 while running), falls from [stopValue] over [rampDownDuration] ms. [lastTime] is
     * the time of the last step and [deltaY] the scroll speed in px per ms.
     */
    class Ramp {
        var startTime = Long.MIN_VALUE
        var stopTime = -1L
        var lastTime = 0L
        var stopValue = 0f
        var rampUpDuration = 0
        var rampDownDuration = 0
        var deltaY = 0f

        fun valueAt(time: Long): Float {
            if (time < startTime) return 0f
            if (stopTime < 0 || time < stopTime) {
                return 0.5f * ((time - startTime).toFloat() / rampUpDuration).coerceIn(0f, 1f)
            }
            return 1f - stopValue + stopValue * ((time - stopTime).toFloat() / rampDownDuration).coerceIn(0f, 1f)
        }
    }
}
