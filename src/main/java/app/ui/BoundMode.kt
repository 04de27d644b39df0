package app.ui

/** The three "Show" switches of [HelpScreen]'s launcher settings: 0 quick links, 1 installed apps only, 2 other apps. */
class BoundMode(private val screen: HelpScreen, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        when (kind) {
            0 -> screen.updateLauncher { it.copy(showSuggestions = checked) }
            1 -> screen.updateLauncher { it.copy(showRecent = checked) }
            else -> screen.updateLauncher { it.copy(showPinnedFirst = checked) }
        }
    }
}
