package panels

/** The settings page of one record type, with the default values kept for its fields (ActionRunnable2 11). */
internal typealias DefaultsPanel = app.ui.SettingsGroupPage
