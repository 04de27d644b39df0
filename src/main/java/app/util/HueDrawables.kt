package app.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import app.ui3.AccentColor

object HueDrawables {
    @JvmStatic fun buildHueDrawable(ctx: Context, hue: AccentColor, chipR: Int): GradientDrawable {
        val dark = DesignSettings.getThemeColorsFor(ctx).dark
        val c = when {
            // High contrast overrides the normal palette in both dark and light themes.
            DesignSettings.isHighContrast() ->
                if (dark) hue.darkHighContrast else hue.lightHighContrast
            dark -> hue.darkColor
            else -> hue.lightColor
        }
        // Top of the gradient is the hue washed slightly towards white
        val washTop = ColorMath.blend(Color.WHITE, c, 0.08f)
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(washTop, c)
        ).apply {
            // The radius scales with chip size, e.g. chipR 40 gives 9 dp.
            cornerRadius = DesignSettings.dpToPixelsFloat(ctx, chipR * 0.225f)
            // One-pixel black stroke at alpha 0x2E, roughly 18% opacity.
            setStroke(1, 0x2E000000)
        }
    }

    /** The hue tile behind an icon of [sizeDp]; the same drawable as [buildHueDrawable]. */
    @JvmStatic fun background(ctx: Context, hue: AccentColor, sizeDp: Int): GradientDrawable = buildHueDrawable(ctx, hue, sizeDp)
    @JvmStatic fun tileBackground(ctx: Context, hue: AccentColor, sizeDp: Int): GradientDrawable = buildHueDrawable(ctx, hue, sizeDp)
}
