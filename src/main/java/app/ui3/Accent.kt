package app.ui3

/** The accent colours the user can pick; [key] is what the design prefs store. */
enum class Accent(val key: String, val label: String, val hue: AccentColor) {
    BLUE("blue", "Blue", AccentColor.Blue),
    PURPLE("purple", "Purple", AccentColor.Purple),
    PINK("pink", "Pink", AccentColor.Pink),
    RED("red", "Red", AccentColor.Red),
    ORANGE("orange", "Orange", AccentColor.Orange),
    GREEN("green", "Green", AccentColor.Green),
    TEAL("teal", "Teal", AccentColor.Teal),
    INDIGO("indigo", "Indigo", AccentColor.Indigo);

    val id: String get() = key
}

/** The accents under the name the settings screen uses. */
typealias AccentPalette = Accent
