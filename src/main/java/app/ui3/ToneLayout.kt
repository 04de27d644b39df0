package app.ui3

import android.content.Context
import android.widget.LinearLayout
import app.util.DesignSettings
import app.util.LoadingViews

class ToneLayout @JvmOverloads constructor(
    ctx: Context,
    val tone: Tone? = null,
    paddingDp: Int = 16
) : LinearLayout(ctx) {

    /** The compiled default-argument call form: [mask] bit 1 drops the tone, bit 2 the padding. */
    constructor(ctx: Context, tone: Tone?, paddingDp: Int, mask: Int) :
        this(ctx, if (mask and 2 != 0) null else tone, if (mask and 4 != 0) 16 else paddingDp)

    /** An untoned card laid out as a row, padded [rowPadH] dp at the sides and [rowPadV] dp above and below. */
    constructor(ctx: Context, rowPadH: Int, rowPadV: Int) : this(ctx, null, 16) {
        orientation = HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPaddingRelative(DesignSettings.dpToPixels(ctx, rowPadH), DesignSettings.dpToPixels(ctx, rowPadV),
            DesignSettings.dpToPixels(ctx, rowPadH), DesignSettings.dpToPixels(ctx, rowPadV))
    }

    init {
        var padding = paddingDp
        // The default padding follows the active density
        if (padding == 16) {
            var density = DesignSettings.cachedDensity
            if (density == null) {
                val prefs = DesignSettings.prefs
                val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
                density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
                DesignSettings.cachedDensity = density
            }
            padding = density.cardPadding
        }
        val theme = DesignSettings.getThemeColorsFor(ctx)
        orientation = VERTICAL
        val fillColor = if (tone == null) theme.surface else LoadingViews.dimensionsFor(theme, tone).first
        // Corner radius follows the active density
        val fillRadiusDp2 = when (DesignSettings.getDensity().ordinal) {
            0 -> 26
            1 -> 22
            2 -> 18
            else -> throw NoWhenBranchMatchedException()
        }
        // A toned layout gets a stroke color of 0, while an untoned one gets the theme border.
        val strokeColor = if (tone == null) theme.border else 0
        background = ThemedViews.createDefaultRoundedDrawable(
            ctx, fillColor, fillRadiusDp2, strokeColor
        )
        val padPx = DesignSettings.dpToPixels(ctx, padding)
        setPaddingRelative(padPx, padPx, padPx, padPx)
    }
}
