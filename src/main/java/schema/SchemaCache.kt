package schema

import app.form.AppSettings
import app.form.SettingsData

/** The schema the app knows: the models and fields of the current settings. */
class SchemaCache(val settings: SettingsData) {
    companion object {
        fun current(): SchemaCache = SchemaCache(AppSettings.settings)
    }
}
