package app.util

/** The hooks other modules register ([UrlHandler]) under the name SettingsSection reads. */
typealias AppState = UrlHandler
