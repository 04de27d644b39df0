package app.ui

/** The steps of the first-run setup, in order; [key] is the saved name. */
enum class OnboardingStep(val key: String) {
    CONNECT("connect"),
    METHOD("method"),
    PERMISSIONS("permissions"),
    HOTWORDS("hotwords"),
    READY("ready");

    companion object {
        /** The step saved as [key], or null for an unknown key. */
        fun fromKey(key: String?): OnboardingStep? = entries.firstOrNull { it.key == key }
    }
}
