/*
 * Builds 48dp square ImageView buttons that show a tinted copy of a drawable, with 15dp padding, a
 * content description, a tooltip and a click listener. Every public factory ends in
 * buildIconButton. createCompactIconButton uses the theme accent with an inset ripple whose size
 * comes from the stored density preference. createIconButton and the accent aliases use the plain
 * ripple branch.
 */
package app.util

import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import app.calls.ActionClickListener
import app.ui3.AccessibilityDelegate
import app.ui3.ButtonSize
import app.ui3.Density
import app.ui3.ThemedViews

/**
 * Icon buttons: a tinted icon on a ripple background.
 */
object IconButtons {

    /**
     * useRipple picks the inset, density-sized ripple branch over the plain ripple, and onClick
     * goes to ActionClickListener for the finished view.
     */
    private fun buildIconButton(
        context: Context,
        iconRes: Int,
        contentDescription: String?,
        tint: Int,
        useRipple: Boolean,
        onClick: () -> Any?
    ): ImageView {
        val theme = DesignSettings.getThemeColorsFor(context)
        val button = ImageView(context).apply {
            // mutate gives this drawable its own state, so tinting it leaves other users of the
            // same resource untouched; a missing resource leaves the image empty.
            setImageDrawable(context.getDrawable(iconRes)?.mutate()?.also {
                it.setTint(tint)
            })
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Every button takes a 48dp by 48dp layout slot, whatever the density.
            layoutParams = LinearLayout.LayoutParams(DesignSettings.dpToPixels(context, 48), DesignSettings.dpToPixels(context, 48))
            background = if (useRipple) {
                // The density preference is read once and then cached.
                val density = DesignSettings.cachedDensity ?: run {
                    val prefs = DesignSettings.prefs
                    val key = if (prefs != null) prefs.getString("density", "compact") else "compact"
                    (Density.values().firstOrNull { it.key == key } ?: Density.COMPACT)
                        .also { DesignSettings.cachedDensity = it }
                }
                // The inset centres the visible ripple in the 48dp box. For example, a compact
                // size of 40 gives (48 - 40) / 2 = 4dp on each side; any size of 48 or more gives
                // 0.
                val inset = DesignSettings.dpToPixels(context, Math.max(0, (48 - density.sizeFor(ButtonSize.COMPACT)) / 2))
                InsetDrawable(
                    ThemedViews.createRippleDrawable(theme.surface, ThemedViews.getOverlayColor(DesignSettings.getThemeColorsFor(context)), theme.ripple, context, 999),
                    inset, inset, inset, inset
                )
            } else {
                ThemedViews.createRippleDrawable(0, ThemedViews.getOverlayColor(theme), 0, context, 24)
            }
            // 15dp padding on each side leaves an 18dp area for the icon inside the 48dp button.
            val p = DesignSettings.dpToPixels(context, 15)
            setPaddingRelative(p, p, p, p)
            isClickable = true; isFocusable = true
            contentDescription?.let { setContentDescription(it) }
            isFocusable = true
            accessibilityDelegate = AccessibilityDelegate()
            // runCatching keeps a failure to set the tooltip from stopping construction of the
            // button.
            runCatching { tooltipText = contentDescription }
            setOnClickListener(ActionClickListener(this, 27, onClick))
        }
        return button
    }

    /**
     * Accent tint with the inset, density-sized ripple.
     */
    @JvmStatic fun createCompactIconButton(ctx: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView {
        val theme = DesignSettings.getThemeColorsFor(ctx)
        return buildIconButton(ctx, iconRes, contentDescription, theme.accent, true, onClick)
    }

    /**
     * Caller-chosen tint with the plain ripple and no inset.
     */
    @JvmStatic fun createIconButton(ctx: Context, iconRes: Int, contentDescription: String, tint: Int, onClick: () -> Any?): ImageView {
        return buildIconButton(ctx, iconRes, contentDescription, tint, false, onClick)
    }

    @JvmStatic fun createDefaultIconButton(context: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView {
        val theme = DesignSettings.getThemeColorsFor(context)
        return createIconButton(context, iconRes, contentDescription, theme.accent, onClick)
    }

    // The accent icon button under the names other screens use.
    @JvmStatic fun create(ctx: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView =
        createDefaultIconButton(ctx, iconRes, contentDescription, onClick)
    @JvmStatic fun make(ctx: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView =
        createDefaultIconButton(ctx, iconRes, contentDescription, onClick)
    @JvmStatic fun iconButton(ctx: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView =
        createDefaultIconButton(ctx, iconRes, contentDescription, onClick)
    @JvmStatic fun button(ctx: Context, iconRes: Int, contentDescription: String, onClick: () -> Any?): ImageView =
        createDefaultIconButton(ctx, iconRes, contentDescription, onClick)
    /**
     * Overload of iconButton that takes an explicit tint and forwards to createIconButton.
     */
    @JvmStatic fun iconButton(ctx: Context, iconRes: Int, contentDescription: String, tint: Int, onClick: () -> Any?): ImageView =
        createIconButton(ctx, iconRes, contentDescription, tint, onClick)
}
