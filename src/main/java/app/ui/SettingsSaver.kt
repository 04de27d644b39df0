package app.ui

import android.widget.TextView
import app.form.AppSettings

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
}
