package app.form

/** The app's settings as the home screen reads them. */
internal object SettingsRepository {
    fun current(): AppSettings = AppSettings
}
