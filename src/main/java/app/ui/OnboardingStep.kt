package app.ui

/** The steps of the first-run setup, in order; [key] is the saved name, [title] the wizard's heading. */
enum class OnboardingStep(val key: String, val title: String) {
    CONNECT("connect", "Connect your Odoo"),
    ROLE("role", "What do you create most?"),
    METHOD("method", "How should + capture the screen?"),
    PERMISSIONS("permissions", "Permissions"),
    READY("ready", "You're ready");

    companion object {
        /** The step saved as [key], or null for an unknown key. */
        fun fromKey(key: String?): OnboardingStep? = entries.firstOrNull { it.key == key }
    }
}
