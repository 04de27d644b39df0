package device

/**
 * why is nullable; path and intents are ordered lists.
 */
data class GuideStep(
    val key: HealthGuide,
    val title: String,
    val path: List<String>,
    val intents: List<IntentSpec>,
    val why: String?,
    val level: Importance,
) {
    /** The setup guide's names: the reason ([why]) and the written steps ([path]). */
    val description: String get() = why ?: ""

    val details: List<String> get() = path
}
