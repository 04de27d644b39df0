/*
 * Applies appearance choices from a settings section. Each branch maps the input to a text size,
 * density, icon style, contrast flag or accent, saves it in preferences, reloads the font helper,
 * and recreates the activity so the change shows. After recreation, the settings page and this
 * same section are rebuilt from pendingScreens.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import app.util.DesignSettings as AppearanceSettings
import app.ui3.Accent
import app.ui3.Density
import app.ui3.TextSize
import com.synoria.capture.ui.NavHostActivity

class SettingChangeHandler(private val owner: SettingsSection, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> { val c = owner; val v = input as Int
        // The input is an index into TextSize.entries; an out-of-range index throws before
        // anything is saved.
        AppearanceSettings.textSize = TextSize.entries[v]
        AppearanceSettings.prefs?.putString("text_size", AppearanceSettings.textSize!!.id)
        AppearanceSettings.font?.reload()
        recreateWithPages(c.context, listOf({ SettingsPage() }, { SettingsSection(c.pageIndex) })) }
            1 -> { val c = owner; val v = input as Int
        AppearanceSettings.density = Density.entries[v]
        AppearanceSettings.prefs?.putString("density", AppearanceSettings.density!!.id)
        AppearanceSettings.font?.reload()
        recreateWithPages(c.context, listOf({ SettingsPage() }, { SettingsSection(c.pageIndex) })) }
            // Input 1 means color icons; any other number means mono.
            2 -> { val c = owner; val color = (input as Int) == 1
        AppearanceSettings.prefs?.putString("icon_style", if (color) "color" else "mono")
        AppearanceSettings.font?.reload()
        recreateWithPages(c.context, listOf({ SettingsPage() }, { SettingsSection(c.pageIndex) })) }
            3 -> { val c = owner; val on = (input as Int) == 1
        AppearanceSettings.prefs?.putBoolean("increase_contrast", on)
        AppearanceSettings.font?.reload()
        recreateWithPages(c.context, listOf({ SettingsPage() }, { SettingsSection(c.pageIndex) })) }
            else -> { val c = owner; val id = (input as Set<*>).firstOrNull() as Int?
        if (id != null) {
            // Only the first element of the set is used. An empty set saves nothing and recreates
            // nothing.
            val accent = Accent.entries[id]
            AppearanceSettings.prefs?.putString("accent", accent.id)
            AppearanceSettings.font?.reload()
            recreateWithPages(c.context, listOf({ SettingsPage() }, { SettingsSection(c.pageIndex) })) }
        Unit }
        }
    }
}

// Stores the pages to rebuild after recreation, then recreates the activity found in the context chain.
private fun recreateWithPages(ctx: Context, pages: List<() -> Any?>) {
    // An empty page list is stored as null. The value is set before recreate() so it is already in
    // place when the activity is rebuilt.
    NavHostActivity.pendingScreens = if (pages.isEmpty()) null else pages
    var context: Context? = ctx
    var activity: Activity? = null
    // Unwraps ContextWrapper layers until an Activity is found. If none is found, nothing is
    // recreated, but pendingScreens stays set.
    while (context is ContextWrapper) {
        if (context is Activity) {
            activity = context
            break
        }
        context = context.baseContext
    }
    activity?.recreate()
}
