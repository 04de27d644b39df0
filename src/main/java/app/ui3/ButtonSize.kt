package app.ui3

/** Button heights; the height of each in dp comes from the active [Density]. */
enum class ButtonSize { COMPACT, STANDARD, FORM }
