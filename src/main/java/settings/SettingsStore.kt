package settings

import app.form.AppSettings
import app.form.SettingsData

/** The app's stored settings as the record types import reads them. */
object SettingsStore {
    fun current(): SettingsData = AppSettings.settings
}
