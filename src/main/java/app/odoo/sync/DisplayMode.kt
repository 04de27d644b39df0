package app.odoo.sync

/** When the context panel shows itself: always, when something was found, or never; [key] is its saved name. */
enum class DisplayMode(val key: String) {
    ALWAYS("always"),
    MATCHES("matches"),
    NEVER("never");

    val value: String get() = key
}
