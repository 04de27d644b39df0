package app.util

/** The appearance settings (theme colours, reduce motion) under the name My day reads them by. */
typealias AppearancePrefs = DesignSettings
