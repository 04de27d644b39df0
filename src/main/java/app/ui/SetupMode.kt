package app.ui

/** How the user starts a capture: the digital-assistant gesture, or screen sharing; [key] is its saved name. */
enum class SetupMode(val key: String) {
    ASSISTANT("assistant"),
    SCREEN_SHARE("screen_share"),
}
