package app.settings

/** The call settings store under the name the call overlay imports. */
typealias SettingsStore = CallSettingsStore
