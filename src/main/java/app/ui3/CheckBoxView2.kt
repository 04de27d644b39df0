package app.ui3

import android.content.Context
import android.content.res.ColorStateList
import android.widget.Switch
import app.util.DesignSettings

/** An on/off switch in the theme's colours: the track takes the accent when on. */
class CheckBoxView2(context: Context) : Switch(context) {
    init {
        val colors = DesignSettings.getThemeColorsFor(context)
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        trackTintList = ColorStateList(states, intArrayOf(colors.accent, colors.surfaceVariant))
        thumbTintList = ColorStateList(states, intArrayOf(colors.onPrimary, colors.surface))
        showText = false
    }
}

/** The switch under the name the toggle section uses. */
typealias ToggleSwitch = CheckBoxView2
