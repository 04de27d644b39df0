/*
 * Builds a horizontal rounded button from an optional leading icon, a hidden circular indicator
 * and a text label, coloured by kind and padded by size. setSecondary shows the indicator in place
 * of the icon and can show a second label, keeping labelText so the first label can come back.
 * setEnabled keeps its own disabled flag, which isEnabled reports, and rebuilds the background and
 * text colour for each state. The init block and onMeasure both keep the button at least 48dp
 * tall.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.ClickHandler
import app.media.UiHelpers
import app.util.DensityUtils
import app.util.DesignSettings
import app.util.DesignSettings.dpToPixels
import util.IconFactory

// A filled rounded button whose label can be swapped for a secondary label plus a static
// indicator without losing its footprint. A disabled button stays clickable and only
// changes its colours.
class ChipButton(
    context: Context,
    val kind: ButtonKind,
    label: CharSequence,
    iconRes: Int?,
    val size: ButtonSize,
    val onClick: () -> Any?,
) : LinearLayout(context) {

    /**
     * Resolved once at construction and reused by setEnabled when it rebuilds colours.
     */
    private val theme = DesignSettings.getThemeColorsFor(context)
    /**
     * Kept apart from the shown text so setSecondary can restore it; only setLabel changes it.
     */
    var labelText: CharSequence = label
        private set
    var unavailableReason: String? = null
    /**
     * Backs isEnabled, because setEnabled always passes true to the framework.
     */
    var disabled = false
    var secondaryShown = false

    private val labelView = TextView(context)
    /**
     * Created for every button, even one without an icon. It stays GONE until setSecondary shows
     * it at the same 18dp size and tint as the icon.
     */
    private val dotView: CircularProgress
    /**
     * Null when iconRes is null, so setSecondary's visibility toggle then has no icon to hide or
     * restore.
     */
    private val iconView: ImageView?

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = dpToPixels(context, 48)
        val fg = getButtonTextColor(theme, kind)
        background = buildButtonBackground(context, kind, size)
        // Vertical padding comes from the density that matches size, while the horizontal padding
        // is a fixed 14dp on each side.
        val vPad = dpToPixels(context, DensityUtils.getPaddingForHeight(DensityUtils.densityOf(size)))
        setPaddingRelative(dpToPixels(context, 14), vPad,
            dpToPixels(context, 14), vPad)
        clipToRoundedOutline(this)

        val iconPx = dpToPixels(context, 18)
        iconView = if (iconRes != null) {
            IconFactory.createIcon(context, iconRes, fg, 18).also {
                val lp = createLayoutParams(iconPx, iconPx)
                lp.marginEnd = dpToPixels(context, 6)
                addView(it, lp)
            }
        } else null
        dotView = CircularProgress(context, 18, fg)
        dotView.visibility = View.GONE
        addView(dotView, createLayoutParams(iconPx, iconPx).apply { marginEnd = dpToPixels(context, 6) })

        labelView.text = label
        TextStyles.applyStyle(labelView, TextStyle2.Button, fg)
        labelView.gravity = Gravity.CENTER
        addView(labelView, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        isClickable = true
        isFocusable = true
        contentDescription = label
        isFocusable = true
        accessibilityDelegate = ButtonRoleDelegate()
        setOnTouchListener(PressScaleListener(0.96f))
        setOnClickListener(ClickHandler(18, this))
    }

    // --- Secondary state: indicator and secondary label replace the icon and label ---------
    fun setSecondary(secondaryLabel: CharSequence?, show: Boolean) {
        // Showing with a null secondaryLabel keeps the primary label; hiding always restores
        // labelText and brings the icon back.
        secondaryShown = show
        dotView.visibility = if (show) View.VISIBLE else View.GONE
        iconView?.visibility = if (show) View.GONE else View.VISIBLE
        labelView.text = if (show) secondaryLabel ?: labelText else labelText
        alpha = 1f
    }

    override fun setEnabled(enabled: Boolean) {
        // The framework flag stays true, so clicks still reach the listener while disabled; only
        // this flag, the background and the text colour change.
        disabled = !enabled
        super.setEnabled(true)
        alpha = 1f
        // When the label text is null the method returns here, after updating the flag but before
        // changing the background or colour.
        if (labelView.text == null) return
        val ctx = context
        background = if (enabled) buildButtonBackground(ctx, kind, size)
        else {
            // Resolve the saved density once and cache it.
            var density = DesignSettings.cachedDensity
            if (density == null) {
                val prefs = DesignSettings.prefs
                // Without prefs the key falls back to "compact". A saved key that matches no
                // Density falls back to COMPACT.
                val saved = if (prefs != null) prefs.getString("density", "compact") else "compact"
                density = Density.values().firstOrNull { it.key == saved } ?: Density.COMPACT
                DesignSettings.cachedDensity = density
            }
            // The disabled background uses the theme's disabledFill, with an inset from the cached
            // density for this size.
            createDefaultInsetRipple(ctx, theme.disabledFill, 0, density.insetFor(size))
        }
        labelView.setTextColor(
            if (enabled) when (kind) {
                ButtonKind.Primary -> theme.onPrimary
                ButtonKind.Secondary -> theme.onSecondary
                ButtonKind.Destructive -> theme.onDestructive
                ButtonKind.Ghost -> theme.ghostText
            } else theme.disabledText)
    }

    /**
     * Reports the local flag, not the framework state that setEnabled pins to true.
     */
    override fun isEnabled(): Boolean = !disabled

    // Guarantee a 48dp-tall touch target regardless of size.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val minH = UiHelpers.dpToPx(context, 1, 48f).toInt()
        // Runs after the normal measure, so it only lifts a short result to 48dp and never shrinks
        // a taller one.
        if (measuredHeight < minH) setMeasuredDimension(measuredWidth, minH)
    }

    /**
     * Also replaces the shown text while a secondary label is showing, and later setSecondary
     * calls restore this label.
     */
    fun setLabel(label: CharSequence) {
        labelText = label
        labelView.text = label
        contentDescription = label
    }

    companion object { const val DEFAULT_PADDING: Int = 0 }
}

/** The kit's button under the name setup footers use. */
typealias ActionButton = ChipButton
