package app.odoo.sync

/** When the context panel shows itself: always, when something was found, or never; [key] is its saved name. */
enum class DisplayMode(val key: String) {
    ALWAYS("always"),
    MATCHES("matches"),
    NEVER("never");

    val value: String get() = key

    /** What the mode does, as the records-panel settings explain it under "Show the panel after a scan". */
    val description: String get() = when (this) {
        ALWAYS -> "The panel opens after every scan, also when Odoo has nothing for that contact."
        MATCHES -> "The panel opens only when Odoo has records for that contact."
        NEVER -> "The panel does not open by itself after a scan."
    }
}
