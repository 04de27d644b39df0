/*
 * Adds an "Appearance" headline and a segmented control to the given layout, marking the headline
 * as a heading for accessibility. The control starts on the current appearance mode and gets an
 * ActionLambda3 built from the context and the passed list.
 */
package app.util

import android.content.Context
import android.widget.LinearLayout
import app.ui.ActionLambda3
import app.view.ViewUtils
import app.widgets.AppearanceMode
import app.ui3.SegmentedControl
import app.widgets.TextStyle
import app.ui3.TextStyles
import app.ui3.ThemedViews

object AppearanceSection {

    @JvmStatic
    fun addAppearanceSection(ctx: Context, layout: LinearLayout, list: List<*>) {
        val tc = DesignSettings.themeColors(ctx)
        layout.addView(TextStyles.createStyledText(
                ctx, "Appearance", TextStyle.Headline, tc.headline).apply {
                    ViewUtils.setHeading(this, true)
                }, ThemedViews.createLayoutParams(0, 0, 7).apply {
                        bottomMargin = DesignSettings.dpToPixels(ctx, 8)
                    })
        // Labels come from values() in declaration order, so index i of this list matches the mode
        // whose ordinal is i.
        val labels = AppearanceMode.values().map { m -> m.label }
        // Cached mode, else the saved preference, else the system default
        val mode = DesignSettings.appearance ?: run {
            val saved = DesignSettings.store?.getString("appearance", "system") ?: "system"
            // An unknown saved key falls back to SYSTEM instead of failing.
            val found = AppearanceMode.values().firstOrNull { it.key == saved } ?: AppearanceMode.SYSTEM
            // Caching the resolved mode lets later calls skip the preference read.
            DesignSettings.appearance = found
            found
        }
        // The initial selection is mode.ordinal, which lines up with the labels list built above.
        val control = SegmentedControl(ctx, labels, mode.ordinal, ActionLambda3(ctx, 3, list)).apply {
            contentDescription = "Appearance: Automatic, Light or Dark"
        }
        layout.addView(control, ThemedViews.createLayoutParams(0, 0, 7))
    }
}
