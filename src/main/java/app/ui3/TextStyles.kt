/*
 * Turns TextStyle2 specs into TextView settings. Text size goes through two steps: the density
 * saved in prefs under "density" (defaulting to "compact") picks a size table, and the result is
 * then converted from sp with the font scale capped at a maximum and the size kept at or above
 * 11dp. The density is resolved once and cached in DesignSettings.cachedDensity, which every path
 * shares. applyStyle also sets weight, tracking, line height on API 28 and later, color and font
 * padding. The many builder and setter names below all forward to createStyledText, applyStyle,
 * setSnappedTextSize or getTypeface.
 */
package app.ui3

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import app.util.DesignSettings

object TextStyles {

    // Size -> density-adjusted size, one table per density
    // Unlisted values pass through unchanged
    val scaleTableCompact: Map<Int, Int> = mapOf(
        34 to 31, 28 to 25, 22 to 19, 20 to 17, 17 to 14,
        16 to 13, 15 to 12, 13 to 12, 12 to 11, 11 to 11
    )
    /**
     * The large table trims most sizes by 1, while the compact table trims most by 3; 11 stays 11
     * in both.
     */
    val scaleTableLarge: Map<Int, Int> = mapOf(
        34 to 33, 28 to 27, 22 to 21, 20 to 19, 17 to 16,
        16 to 15, 15 to 14, 13 to 12, 12 to 11, 11 to 11
    )

    // Size -> tracking map, em * 1000
    // Unlisted sizes use 0
    val letterSpacings: Map<Int, Int> = mapOf(
        11 to 6, 12 to 0, 13 to -6, 14 to -11, 15 to -16,
        16 to -20, 17 to -26, 20 to -23, 22 to -12, 28 to 14, 34 to 12
    )

    @JvmStatic fun applyStyle(tv: TextView, style: TextStyle2, color: Int?) {
        val ctx = tv.context

        // 1. Apply font size
        tv.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_PX,
            computeTextSize(ctx, style.size, style.maxScale)
        )

        // 2. Apply typeface (weight)
        tv.setTypeface(getTypeface(style.weight))

        // 3. Apply letter-spacing (tracking)
        val trackingThousandths = letterSpacings[style.size.toInt()] ?: 0
        // The size is truncated before lookup, so 17 gives -26, which is -0.026em, and 14.5 uses
        // the entry for 14.
        tv.setLetterSpacing(trackingThousandths / 1000f)

        // 4. Apply a fixed line height scaled by density and font scale
        tv.setLineSpacing(0f, 1f)
        // TextView.setLineHeight exists only from API 28. On older versions the line spacing stays
        // at the plain multiplier of 1 set just above.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            val proportion = style.lineScale
            val intSize = style.size
            // Resolve the stored density once and cache it
            var density = DesignSettings.cachedDensity
            // Whichever method runs first stores the density. A later change to the preference has
            // no effect until cachedDensity is reset elsewhere.
            if (density == null) {
                val prefs = DesignSettings.prefs
                val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
                density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
                DesignSettings.cachedDensity = density
            }
            // lineScale is scaled by the same ratio as the font size. For example, size 17 with
            // the large table gives 16 / 17, so a lineScale of 22 becomes about 20.7. With a font
            // scale of 1 and a display density of 3, that is about 62 px.
            val scaledLineHeight = scaleByDensity(
                density.ordinal, size = intSize.toFloat()
            ) / intSize * proportion
            val systemScale = ctx.resources.configuration.fontScale
            val effectiveScale =
                if (systemScale > style.maxScale) style.maxScale else systemScale
            val dp = ctx.resources.displayMetrics.density
            val lineHeightPx = scaledLineHeight * effectiveScale * dp
            // toInt truncates, so 62.1 px becomes 62.
            tv.lineHeight = lineHeightPx.toInt()
        }

        // 5. Color
        if (color != null) {
            tv.setTextColor(color)
        }

        // 6. Disable font padding for pixel-precise layout
        tv.includeFontPadding = false
    }

    /**
     * Only whole-number sizes are remapped. Ordinal 0 keeps the size, 1 uses the large table, and
     * any other ordinal uses the compact table. For example, 16 at ordinal 2 gives 13, 14 has no
     * entry and stays 14, and 16.5 is returned as it is.
     */
    @JvmStatic fun scaleByDensity(ordinal: Int, size: Float): Float {
        val intSize = size.toInt()
        // Non-integer sizes pass through unchanged
        if (size != intSize.toFloat()) return size
        return when (ordinal) {
            0 -> size
            1 -> scaleTableLarge[intSize]?.toFloat() ?: size
            else -> scaleTableCompact[intSize]?.toFloat() ?: size
        }
    }

    /**
     * Apply a text size snapped to the nearest supported step.
     * Sizes up to 17.5 snap down to 11, 12, 13, 15 or 17; larger sizes
     * pass through. Font scaling is capped at 2x.
     */
    @JvmStatic fun setSnappedTextSize(view: TextView, sizeSp: Float) {
        val ctx = view.context
        // Snap small sizes (<= 11.5 -> 11, <= 12.5 -> 12, <= 13.5 -> 13, <= 15.5 -> 15, <= 17.5 -> 17)
        val snapped = when {
            // The thresholds round toward the listed steps, so 14 snaps to 15, 16 snaps to 17, and
            // 18 passes through.
            sizeSp <= 11.5f -> 11f
            sizeSp <= 12.5f -> 12f
            sizeSp <= 13.5f -> 13f
            sizeSp <= 15.5f -> 15f
            sizeSp <= 17.5f -> 17f
            else -> sizeSp // larger sizes pass through for density scaling
        }
        // A font scale cap of 2 is used here, in place of a style's own maxScale.
        val textSizePx = computeTextSize(ctx, snapped, 2.0f)
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSizePx)
    }

    @JvmStatic fun computeTextSize(ctx: Context, size: Float, maxScale: Float): Float {
        // Resolve the stored density once and cache it
        var density = DesignSettings.cachedDensity
        if (density == null) {
            val prefs = DesignSettings.prefs
            val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
            density = Density.values().firstOrNull { it.key == key } ?: Density.COMPACT
            DesignSettings.cachedDensity = density
        }

        val scaledSize = scaleByDensity(density.ordinal, size)

        val usScale = ctx.resources.configuration.fontScale
        // An sp conversion already applies the user's font scale. Multiplying by maxScale /
        // fontScale brings it back to about maxScale; for example, a font scale of 2.6 with a cap
        // of 2 multiplies by about 0.77.
        val invScale = if (usScale > maxScale) {
            maxScale / usScale
        } else 1.0f

        // Size in sp with the font scale capped at maxScale, never below 11dp
        val dm = ctx.resources.displayMetrics

        // The size never goes below 11dp. For example, 11sp at a font scale of 0.85 is 9.35dp,
        // which is raised to 11dp.
        return maxOf(
            android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP, scaledSize, dm
            ) * invScale,
            android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP, 11f, dm
            )
        )
    }

    /**
     * Create a styled TextView from a TextStyle2 spec.
     */
    @JvmStatic fun createStyledText(
        ctx: Context,
        s: CharSequence,
        style: TextStyle2,
        color: Int
    ): TextView {
        val tv = TextView(ctx)
        tv.text = s
        // The style's color is always applied, because it is passed as a non-null Int.
        applyStyle(tv, style, color)
        return tv
    }

    @JvmStatic fun getTypeface(weight: Int): Typeface {
        // From API 28, any numeric weight is honored. Before that, only bold (600 and up) or
        // regular is available.
        return if (android.os.Build.VERSION.SDK_INT >= 28) {
            Typeface.create(Typeface.DEFAULT, weight, false)
        } else {
            when {
                weight >= 600 -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
        }
    }

    // The styles themselves, for callers that name them through TextStyles.
    @JvmField val Title1 = TextStyle2.Title1
    @JvmField val Title2 = TextStyle2.Title2
    @JvmField val Title3 = TextStyle2.Title3
    @JvmField val Headline = TextStyle2.Headline
    @JvmField val Body = TextStyle2.Body
    @JvmField val Callout = TextStyle2.Callout
    @JvmField val Subhead = TextStyle2.Subhead
    @JvmField val SubheadStrong = TextStyle2.SubheadStrong
    @JvmField val Footnote = TextStyle2.Footnote
    @JvmField val Caption = TextStyle2.Caption
    @JvmField val CaptionStrong = TextStyle2.CaptionStrong

    // ── the same two builders under the names other callers use ─────────

    @JvmStatic fun text(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    /**
     * A null text becomes an empty string before it is forwarded.
     */
    @JvmStatic fun create(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun label(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun styled(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun styledText(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun newText(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun createTextView(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)
    @JvmStatic fun createText(ctx: Context, s: CharSequence?, style: TextStyle2, color: Int): TextView = createStyledText(ctx, s ?: "", style, color)

    /**
     * This forwards to applyStyle unchanged, and a null color leaves the view's text color as it
     * is.
     */
    @JvmStatic fun applyScaledStyle(target: TextView, style: TextStyle2, color: Int?) = applyStyle(target, style, color)
    @JvmStatic fun applyEditText(target: TextView, style: TextStyle2, color: Int?) = applyStyle(target, style, color)
    @JvmStatic fun styleText(target: TextView, style: TextStyle2, color: Int?) = applyStyle(target, style, color)

    /**
     * This forwards to setSnappedTextSize, so the size is snapped and capped at a font scale of 2.
     */
    @JvmStatic fun applyTextSize(view: TextView, sizeSp: Float) = setSnappedTextSize(view, sizeSp)
    @JvmStatic fun setSizeSp(view: TextView, sizeSp: Float) = setSnappedTextSize(view, sizeSp)
    @JvmStatic fun body(view: TextView, sizeSp: Float) = setSnappedTextSize(view, sizeSp)
    @JvmStatic fun typefaceOfWeight(weight: Int): Typeface = getTypeface(weight)
}

/** TextStyles under the name some views use. */
typealias TextStyler = TextStyles
typealias Scale = TextStyles
/**
 * Unlike the aliases around it, this one names TextStyle2, the style spec, and not the TextStyles
 * object.
 */
typealias TypeScale = TextStyle2
typealias Typography = TextStyles
typealias TextViews = TextStyles
