/*
 * Draws a centred row of count dots that mark progress. Steps before current take the brand colour
 * at partial alpha, the current step is a 22dp accent pill, and later steps use the outline
 * colour. setCurrent recolours and resizes every dot and updates the content description.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import app.media.UiHelpers
import app.util.DesignSettings
import app.util.DesignSettings.dpToPixels

class StepIndicatorView(context: Context, private val count: Int) : LinearLayout(context) {
    private val theme = DesignSettings.getThemeColorsFor(context)

    private val dots = mutableListOf<View>()
    private var current = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER

        // Each dot starts at 8dp square with 3dp on each side; setCurrent then widens the current
        // one.
        for (i in 0 until count) {
            val dot = View(context)
            dots.add(dot)
            val lp = LinearLayout.LayoutParams(dpToPixels(context, 8), dpToPixels(context, 8))
            lp.marginStart = dpToPixels(context, 3)
            lp.marginEnd = dpToPixels(context, 3)
            addView(dot, lp)
        }
        // Must run after the loop, because setCurrent casts the layoutParams that addView gave
        // each dot.
        setCurrent(DEFAULT_CURRENT)
    }

    fun setCurrent(step: Int) {
        // The clamp allows count itself to mean all done: with count 4, setCurrent(7) gives 4, no
        // dot is active, every dot is brand-tinted and the description reads "All 4 steps done".
        // Negative steps become 0.
        current = step.coerceIn(0, count)
        for (i in dots.indices) {
            val dot = dots[i]
            val active = i == current
            val color = when {
                active -> theme.accent
                i < current -> ColorUtils.setAlphaComponent(theme.brand, 136)
                else -> theme.outline
            }
            dot.background = createDefaultRoundedDrawable(context, color, 999)
            // The current step is drawn as a wider pill.
            val w = UiHelpers.dpToPx(context, 1, (if (active) 22 else 8).toFloat()).toInt()
            val lp = dot.layoutParams as LayoutParams
            // Layout params are reassigned only when the width changes, which avoids a layout
            // request for dots that keep their size.
            if (lp.width != w) { lp.width = w; dot.layoutParams = lp }
        }
        contentDescription = if (current >= count) "All $count steps done"
        else "Step ${current + 1} of $count"
    }

    fun getCurrent(): Int = current

    companion object { const val DEFAULT_CURRENT: Int = 0 }
}
