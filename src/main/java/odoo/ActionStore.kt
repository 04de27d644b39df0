package odoo

import android.content.SharedPreferences

/** Which action each quick action slot runs, kept in [prefs]. */
class ActionStore(private val prefs: SharedPreferences) {
    /** [action]'s slot runs the action stored as [value] from now on. */
    fun assign(action: QuickAction, value: String) {
        prefs.edit().putString("quick_action_" + action.key, value).apply()
    }
}
