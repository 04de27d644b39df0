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
)
