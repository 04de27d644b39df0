package app.ui

import app.util.DesignSettings

/** The banner settings PageLoader reads: [Settings.style] is the colour of its load error and warning banners. */
object SettingsFacade {
    val settings: Settings get() = Settings(DesignSettings.getThemeColors().warning)

    /** [style]: the theme's warning colour, as the simple form's fallback banner uses. */
    class Settings(val style: Int)
}
