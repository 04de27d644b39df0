package app.ui

/**
 * A settings page by number, under the name app.filter.ServiceFactory builds it with
 * (SettingsState(1)): the [SettingsSection] of that index, the one settings page taking one.
 */
typealias SettingsState = SettingsSection
