/*
 * Writes one feedback preference per call into the private oqc_feedback preferences of the
 * application context. Kind 0 stores sound, kind 1 stores haptics, and any other kind stores
 * motion_off.
 */
package app.ui

import android.content.Context
import app.util.DesignSettings

/** Writes a sound, haptics or motion choice to the feedback preferences. */
class PrefsWriter(
    val owner: SettingsSection,
    val kind: Int,
) : (Any?) -> Unit {
    /**
     * p1 must be a Boolean for kinds 0 and 1 and an Int for the others, or the cast throws;
     * apply() saves asynchronously.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val owner = this.owner
                owner.context.applicationContext
                    .getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE)
                    .edit().putBoolean("sound", p1 as Boolean).apply()
            }
            1 -> {
                val owner = this.owner
                owner.context.applicationContext
                    .getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE)
                    .edit().putBoolean("haptics", p1 as Boolean).apply()
            }
            else -> {
                // Only the Int 1 stores true, so 0 or 2 store false. After the motion check time
                // is zeroed, the owner is refreshed.
                val owner = this.owner
                owner.context.applicationContext
                    .getSharedPreferences("oqc_feedback", Context.MODE_PRIVATE)
                    .edit().putBoolean("motion_off", (p1 as Int) == 1).apply()
                // Clear the time of the last motion check.
                DesignSettings.motionCheckedAt = 0L
                owner.refresh()
            }
        }
    }
}
