package app.action

import android.content.Context
import app.dispatch.AppServices
import overlay.PanelScreen

/**
 * The "What the app learned" rows of the helpers panel: kind 0 forgets what was learned for the
 * current connection, 1 resets the progress numbers, 2 switches every helper off. The panel is
 * redrawn and the title says what happened.
 */
class ResetAction(val kind: Int, val context: Context, val screen: PanelScreen) : () -> Unit {

    override fun invoke() {
        val message = when (kind) {
            0 -> {
                val store = AppServices.learnedStore()
                synchronized(store) {
                    store.loadRoot().getJSONObject("conns").remove(AppServices.connectionKey())
                    store.save()
                }
                "Forgotten. The app learns again from your next captures."
            }
            1 -> {
                AppServices.statsStore().clear()
                "Progress numbers reset."
            }
            else -> {
                val prefs = AppServices.helperPrefs().prefs
                for (key in HELPER_KEYS) prefs.putBoolean(key, false)
                "All helpers are off. Switch on the ones you want."
            }
        }
        screen.buildHelpersPanel()
        screen.host.setTitle(message)
    }

    companion object {
        /** The helper switches of the panel (PrefBooleanSetter's keys). */
        val HELPER_KEYS = listOf(
            "sh_suggest_type", "sh_followup", "sh_learned", "sh_undo", "sh_flow", "sh_templates",
            "sh_today", "sh_progress", "sh_missed", "sh_quickfind", "sh_recents",
        )
    }
}
