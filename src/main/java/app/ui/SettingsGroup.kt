package app.ui

/** One settings group (account, capture, work, smart, look, privacy) and what its page is about. */
class SettingsGroup(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: String,
    val color: String,
    val what: String,
)
