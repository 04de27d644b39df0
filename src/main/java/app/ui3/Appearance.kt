package app.ui3

/** Light / dark choice; SYSTEM follows the phone. Segment order in settings is the entry order. */
enum class Appearance(val key: String, val label: String) {
    SYSTEM("system", "Automatic"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark");

    val id: String get() = key
}
