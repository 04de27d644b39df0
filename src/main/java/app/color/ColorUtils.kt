package app.color

import androidx.core.graphics.ColorUtils as AndroidxColorUtils

/** Colour arithmetic of the kit, on top of androidx's ColorUtils. */
object ColorUtils {
    /** [color] with its alpha replaced by [alpha] (0-255). */
    @JvmStatic fun withAlpha(color: Int, alpha: Int): Int = AndroidxColorUtils.setAlphaComponent(color, alpha)

    @JvmStatic fun setAlphaComponent(color: Int, alpha: Int): Int = AndroidxColorUtils.setAlphaComponent(color, alpha)

    /** [a] weighted by [weightOfA] mixed with [b]: blend(c, WHITE, 0.22f) is 22% c, 78% white. */
    @JvmStatic fun blend(a: Int, b: Int, weightOfA: Float): Int = AndroidxColorUtils.blendARGB(b, a, weightOfA)
}

/** The same helpers under the name the tab item imports. */
typealias ColorMath = ColorUtils
typealias Colors = ColorUtils
