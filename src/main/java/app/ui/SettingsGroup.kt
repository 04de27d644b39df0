package app.ui

/** One settings group (account, capture, work, smart, look, privacy) and what its page is about. */
class SettingsGroup(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val color: String,
    val what: String,
) {
    /** The row's key in SettingsIndex (SettingsCatalog's last argument), as ActionTask2 kind 27 reads it. */
    val routeKey: String get() = what
}
