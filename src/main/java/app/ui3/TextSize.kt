package app.ui3

/** The in-app text size, a factor on top of the system font scale. */
enum class TextSize(val key: String, val label: String, val scale: Float) {
    SMALL("small", "Small", 0.9f),
    DEFAULT("default", "Default", 1.0f),
    LARGE("large", "Large", 1.15f),
    LARGER("larger", "Larger", 1.3f);

    val id: String get() = key
}
