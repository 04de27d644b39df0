/*
 * Applies one appearance setting, chosen by mode: 0 is a density index, 1 is an accent taken from
 * a selection set, 2 is a contrast flag where 1 means on, and any other mode is a text size index.
 * Each branch stores the choice in DesignSettings.prefs, refreshes the font, and recreates the
 * hosting activity with the settings page and section queued to reopen.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import app.util.DesignSettings
import app.ui3.Accent
import app.ui3.Density
import app.ui3.TextSize
import com.synoria.capture.ui.NavHostActivity

internal class ThemeSettingListener(
    private val plus: SettingsSection,
    private val mode: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (mode) {
            0 -> {
                val value = p1 as Int
                // An index outside the enum's range throws here, as it does in the accent and text
                // size lookups.
                val newDensity = Density.values()[value]
                DesignSettings.density = newDensity
                DesignSettings.prefs?.putString("density", newDensity.key)
                DesignSettings.font?.refresh()
                restartWith(listOf({ SettingsPage("") }, { SettingsSection(1) }))
            }
            1 -> {
                val selection = p1 as Set<*>
                // Only the first element is used, and an empty set changes and restarts nothing.
                val index = selection.firstOrNull() as Int?
                if (index != null) {
                    val newAccent = Accent.values()[index]
                    DesignSettings.prefs?.putString("accent", newAccent.key)
                    DesignSettings.font?.refresh()
                    restartWith(listOf({ SettingsPage("") }, { SettingsSection(1) }))
                }
            }
            2 -> {
                val increaseContrast = (p1 as Int) == 1
                DesignSettings.prefs?.putBoolean("increase_contrast", increaseContrast)
                DesignSettings.font?.refresh()
                restartWith(listOf({ SettingsPage("") }, { SettingsSection(1) }))
            }
            else -> {
                val value = p1 as Int
                val newTextSize = TextSize.values()[value]
                DesignSettings.textSize = newTextSize
                DesignSettings.prefs?.putString("text_size", newTextSize.key)
                DesignSettings.font?.refresh()
                restartWith(listOf({ SettingsPage("") }, { SettingsSection(1) }))
            }
        }
        return Unit
    }

    // Queues the screens to restore and recreates the hosting activity.
    private fun restartWith(list: List<() -> Page>) {
        // Walks the wrapper chain from the section's context to find an Activity. If none is
        // found, the screens stay queued but nothing is recreated.
        var context: Context = plus.context
        // An empty list is queued as null.
        NavHostActivity.pendingScreens = list.ifEmpty { null }
        var activity: Activity? = null
        while (context is ContextWrapper) {
            if (context is Activity) {
                activity = context
                break
            }
            context = context.baseContext
        }
        activity?.recreate()
    }
}
