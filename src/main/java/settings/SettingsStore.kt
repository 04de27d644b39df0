package settings

import app.form.AppSettings
import app.form.SettingsData

/** The app's stored settings as the record types import and the settings restore read and write them. */
object SettingsStore {
    fun current(): SettingsData = AppSettings.settings

    /** Saves what [change] makes of the stored settings: whether they were saved, the problems, the settings. */
    fun update(change: (Any?) -> Any?): Triple<Boolean, List<String>, SettingsData> = AppSettings.updateSettings(change)
}
