/*
 * Builds a settings row: an optional 30dp icon tile, a title with an optional subtitle filling the
 * width, and a CheckBoxView2 at the end. The checkbox is neither clickable nor focusable, so the
 * row itself takes taps and focus. Clicks go to a ClickHandler, and accessibility goes through an
 * ActionDispatcher5, each given this row. A catalog entry found by title or icon can replace the
 * given accent and icon.
 */
package app.ui3

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.calls.ClickHandler
import app.overlay.AccessibilityHelper
import app.ui.ActionDispatcher5
import app.util.DesignSettings
import app.util.HueDrawables
import app.util.IconViewFactory

class SwitchRow @JvmOverloads constructor(
    context: Context,
    title: String,
    subtitle: String? = null,
    icon: Int? = null,
    accent: AccentColor = AccentColor.Blue,
    val onToggle: (Any?) -> Unit = { }) : LinearLayout(context) {

    val toggle: CheckBoxView2 = CheckBoxView2(context)

    init {
        // Joins title and subtitle, so "Wi-Fi" and "Connected" give "Wi-Fi. Connected"; a null
        // subtitle leaves just the title.
        val a11yLabel = listOfNotNull(title, subtitle).joinToString(". ")
        val colors = DesignSettings.getThemeColorsFor(context)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = app.util.DesignSettings.dpToPixels(context, 48)
        setPaddingRelative(
            app.util.DesignSettings.dpToPixels(context, 16),
            app.util.DesignSettings.dpToPixels(context, 8),
            app.util.DesignSettings.dpToPixels(context, 16),
            app.util.DesignSettings.dpToPixels(context, 8)
        )

        var effectiveAccent = accent
        if (icon != null) {
            // A title lookup wins over an icon lookup. A found entry's non-null tile replaces the
            // accent, and its iconRes replaces the icon.
            val catalogEntry = FeatureCatalog.findByTitle(title) ?: FeatureCatalog.findByIcon(icon)
            catalogEntry?.tile?.let { effectiveAccent = it }

            val useColorMode = DesignSettings.isColorIcons()
            val iconContainer = FrameLayout(context)
            // In color mode the tile gets a hue background and the icon an accent tint for the
            // theme; otherwise the tile is bare and the icon uses the theme tint.
            if (useColorMode) {
                val iconBg = HueDrawables.buildHueDrawable(context, effectiveAccent, DesignSettings.getDensity().scale())
                iconContainer.background = iconBg
            }

            val actualIcon = catalogEntry?.iconRes ?: icon
            val iconTint = if (useColorMode) AccentColor.tintFor(effectiveAccent, colors.isDark) else colors.iconTint
            val iconSizeDp = 18
            val iconView = IconViewFactory.createIcon(context, actualIcon, iconTint, iconSizeDp)

            val iconSize = app.util.DesignSettings.dpToPixels(context, iconSizeDp)
            val iconLayoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
            iconLayoutParams.gravity = Gravity.CENTER
            iconContainer.addView(iconView, iconLayoutParams)

            // The 18dp icon is centered in a 30dp tile, 12dp before the text.
            val containerSize = app.util.DesignSettings.dpToPixels(context, 30)
            val containerParams = android.widget.LinearLayout.LayoutParams(containerSize, containerSize)
            containerParams.marginEnd = app.util.DesignSettings.dpToPixels(context, 12)
            addView(iconContainer, containerParams)
        }

        val textLayout = LinearLayout(context)
        textLayout.orientation = VERTICAL
        textLayout.addView(TextStyler.createStyledText(context, title, TextStyle2.Body, colors.textPrimary))

        if (subtitle != null) {
            val subtitleText = TextStyler.createStyledText(context, subtitle, TextStyle2.Footnote, colors.textSecondary)
            val subtitleParams = ThemedViews.createLayoutParams()
            subtitleParams.topMargin = app.util.DesignSettings.dpToPixels(context, 2)
            textLayout.addView(subtitleText, subtitleParams)
        }
        // Zero width with weight 1 lets the text take the spare width and keeps the checkbox at
        // the end.
        addView(textLayout, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))

        toggle.setClickable(false)
        toggle.setFocusable(false)
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the checkbox and treat the
        // row as one element described by its label.
        toggle.setImportantForAccessibility(2)
        val toggleParams = android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        toggleParams.marginStart = app.util.DesignSettings.dpToPixels(context, 12)
        addView(toggle, toggleParams)

        isClickable = true
        isFocusable = true
        val rippleDrawable = ThemedViews.createRippleDrawable(Color.TRANSPARENT, ThemedViews.getOverlayColor(colors), 0, context, 0)
        setBackground(rippleDrawable)

        contentDescription = a11yLabel
        isFocusable = true
        setAccessibilityDelegate(AccessibilityHelper(1, ActionDispatcher5(17, this)))
        setOnClickListener(ClickHandler(24, this))
    }

    // Returns the same view as the switch property. That property's getter is renamed switchView
    // on the JVM because the name getSwitch would clash with this method.
    fun getSwitch(): CheckBoxView2 = toggle

    /** The switch, as a property. */
    val switch: CheckBoxView2 @JvmName("switchView") get() = toggle

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A disabled row is drawn at 45 percent opacity.
        alpha = if (enabled) 1f else 0.45f
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
