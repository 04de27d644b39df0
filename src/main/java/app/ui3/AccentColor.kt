package app.ui3

import android.graphics.Color

/**
 * Hues of icon tiles and accents, each with its colour on light and dark themes and the
 * stronger variants used when contrast is increased.
 */
enum class AccentColor(
    val lightColor: Int,
    val darkColor: Int,
    val lightHighContrast: Int,
    val darkHighContrast: Int,
) {
    Blue(0xFF007AFF.toInt(), 0xFF0A84FF.toInt(), 0xFF0040DD.toInt(), 0xFF409CFF.toInt()),
    Gray(0xFF8E8E93.toInt(), 0xFF8E8E93.toInt(), 0xFF6C6C70.toInt(), 0xFFAEAEB2.toInt()),
    Green(0xFF34C759.toInt(), 0xFF30D158.toInt(), 0xFF248A3D.toInt(), 0xFF30DB5B.toInt()),
    Purple(0xFFAF52DE.toInt(), 0xFFBF5AF2.toInt(), 0xFF8944AB.toInt(), 0xFFDA8FFF.toInt()),
    Orange(0xFFFF9500.toInt(), 0xFFFF9F0A.toInt(), 0xFFC93400.toInt(), 0xFFFFB340.toInt()),
    Red(0xFFFF3B30.toInt(), 0xFFFF453A.toInt(), 0xFFD70015.toInt(), 0xFFFF6961.toInt()),
    Indigo(0xFF5856D6.toInt(), 0xFF5E5CE6.toInt(), 0xFF3634A3.toInt(), 0xFF7D7AFF.toInt()),
    Teal(0xFF30B0C7.toInt(), 0xFF40C8E0.toInt(), 0xFF008299.toInt(), 0xFF5DE6FF.toInt()),
    Pink(0xFFFF2D55.toInt(), 0xFFFF375F.toInt(), 0xFFD30F45.toInt(), 0xFFFF6482.toInt()),
    Brown(0xFFA2845E.toInt(), 0xFFAC8E68.toInt(), 0xFF7F6545.toInt(), 0xFFB59469.toInt());

    /** The hue as a fill, as on a light theme. */
    val accent: Int get() = lightColor

    /** The hue itself on a light or dark theme. */
    fun colorFor(isDark: Boolean, highContrast: Boolean = false): Int = when {
        highContrast -> if (isDark) darkHighContrast else lightHighContrast
        isDark -> darkColor
        else -> lightColor
    }

    /** The glyph drawn on a tile of this hue: white, a little softer on dark themes. */
    fun iconColor(isDark: Boolean): Int = if (isDark) 0xFFF2F2F7.toInt() else Color.WHITE

    companion object {
        /** The glyph colour on a tile of [hue]. */
        @JvmStatic
        fun tintFor(hue: AccentColor, isDark: Boolean): Int = hue.iconColor(isDark)

        /** The glyph colour on a tile of [hue]; the same as [tintFor]. */
        @JvmStatic
        fun shadeFor(hue: AccentColor, isDark: Boolean): Int = hue.iconColor(isDark)
    }
}
