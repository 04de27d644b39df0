/*
 * Builds a rounded chip whose fill and tint come from the theme for the given tone, with an
 * optional 14dp icon before a caption-styled label. setLabel changes the text through a fade and
 * keeps contentDescription equal to the label for accessibility.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ActionRunner
import app.util.DesignSettings
import app.util.IconViewFactory
import app.util.LoadingViews

class ToneChipView(context: Context, tone: Tone, label: CharSequence, showIcon: Boolean) : LinearLayout(context) {
    val labelView = TextView(context)

    init {
        val (fill, tint) = LoadingViews.dimensionsFor(DesignSettings.getThemeColorsFor(context), tone)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = ThemedViews.createDefaultRoundedDrawable(context, fill, 999, 0, 24)
        val horizontal = DesignSettings.dpToPixels(context, 10)
        val vertical = DesignSettings.dpToPixels(context, 4)
        // With an icon, the start padding is 10dp plus the icon's 4dp end margin; without one, the
        // else branch resets the padding to a symmetric 12dp.
        setPaddingRelative(horizontal, vertical, DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 4))
        if (showIcon) {
            val icon = IconViewFactory.createIcon(context, LoadingViews.iconFor(tone), tint, 14)
            val params = LayoutParams(DesignSettings.dpToPixels(context, 14), DesignSettings.dpToPixels(context, 14))
            params.marginEnd = DesignSettings.dpToPixels(context, 4)
            addView(icon, params)
        } else {
            setPaddingRelative(DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 4), DesignSettings.dpToPixels(context, 12), DesignSettings.dpToPixels(context, 4))
        }
        labelView.text = label
        TextStyles.applyStyle(labelView, TextStyle2.CaptionStrong, tint)
        addView(labelView, LayoutParams(-2, -2))
        contentDescription = label
    }

    fun setLabel(value: CharSequence) {
        // Comparing the strings avoids a fade when the same text is set again, even when it
        // arrives as a different CharSequence type.
        if (labelView.text.toString() != value.toString()) {
            Animations.fadeOutText(labelView, ActionRunner(this, 29, value))
        }
        contentDescription = value
    }
}
