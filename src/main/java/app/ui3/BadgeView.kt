/*
 * Defines one LinearLayout class with two forms, picked by constructor, both keeping their state
 * in the untyped label and icon fields. Given an action, it becomes a vertical container holding
 * that action and an empty row list. Given only a context, it becomes a hidden, elevated
 * horizontal pill with an icon and a text label.
 */
package app.ui3

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ActionLambda
import app.util.DesignSettings
import java.util.ArrayList

class BadgeView : LinearLayout {

    /**
     * Holds the move action in the first form and the TextView in the second; icon likewise holds
     * the row list or the ImageView.
     */
    private val label: Any?
    private val icon: Any

    /** As a reorderable list (first constructor): its rows, in the order shown. */
    @Suppress("UNCHECKED_CAST")
    val rows: ArrayList<LinearLayout> get() = icon as ArrayList<LinearLayout>

    /** As a reorderable list: the action that moves a row from one index to another. */
    val onMove: Any? get() = label

    /**
     * Only views from this constructor may read rows; on the other form icon is an ImageView and
     * the cast throws.
     */
    constructor(ctx: Context, action: ActionLambda?) : super(ctx) {
        label = action
        orientation = VERTICAL
        icon = ArrayList<Any>()
    }

    constructor(context: Context) : super(context) {
        val labelView = TextView(context)
        val iconView = ImageView(context)
        label = labelView
        icon = iconView
        val colors = DesignSettings.getThemeColorsFor(context)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Chooses one of two fixed colors by whether the theme is dark.
        background = ThemedViews.createDefaultRoundedDrawable(context, if (colors.isDark) -12961220 else -13882322, 8, 0, 24)
        elevation = app.util.DesignSettings.dpToPixelsFloat(context, 4.0f)
        setPaddingRelative(
            app.util.DesignSettings.dpToPixels(context, 16),
            app.util.DesignSettings.dpToPixels(context, 12),
            app.util.DesignSettings.dpToPixels(context, 16),
            app.util.DesignSettings.dpToPixels(context, 12)
        )
        // Starts hidden and takes no space until its visibility is changed elsewhere.
        visibility = GONE
        val iconSize = app.util.DesignSettings.dpToPixels(context, 20)
        val iconParams = android.widget.LinearLayout.LayoutParams(iconSize, iconSize)
        iconParams.marginEnd = app.util.DesignSettings.dpToPixels(context, 10)
        iconView.setLayoutParams(iconParams)
        // The icon is silent to screen readers, so only the label is read, and label changes are
        // announced politely.
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        addView(iconView)
        TextStyler.applyStyle(labelView, TextStyle2.Subhead, -1)
        addView(labelView, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
}

/** The reorderable list is the first form of BadgeView. */
typealias ReorderList = BadgeView
