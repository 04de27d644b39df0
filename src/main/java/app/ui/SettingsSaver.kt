package app.ui

import android.widget.TextView
import app.form.AppSettings
import app.util.SettingsPrefs

/**
 * Saves a settings change for a page ([HelpScreen]'s launcher settings): a change the settings
 * refuse leaves them as they were and shows why in [statusView].
 */
class SettingsSaver(val host: Navigator, val kit: WidgetKit) {
    val statusView: TextView = kit.createFootnote("", kit.colors.muted)

    /** Applies [transform] to the stored settings; true when the result was stored. [tag] is not used. */
    fun save(tag: Any?, transform: (Any?) -> Any?): Boolean {
        val (saved, problems, _) = AppSettings.updateSettings(transform)
        statusView.text = if (saved) "" else problems.joinToString("\n")
        return saved
    }

    /** [statusView] under the name the company section reads. */
    val view: TextView get() = statusView

    /**
     * Stores [applyValue] under [applyKey] in the "settings" preferences (removed when null), then
     * runs [afterSuccess]; a failed write shows why and runs [afterFailure].
     */
    fun save(applyKey: String, applyValue: String?, afterSuccess: () -> Any?, afterFailure: () -> Unit) {
        val stored = runCatching {
            val edit = SettingsPrefs.prefs.edit()
            if (applyValue == null) edit.remove(applyKey) else edit.putString(applyKey, applyValue)
            edit.commit()
        }
        if (stored.getOrDefault(false)) {
            statusView.text = ""
            afterSuccess()
        } else {
            statusView.text = stored.exceptionOrNull()?.message ?: "Could not save the setting."
            afterFailure()
        }
    }
}
