package app.lookup

/** The presets a preset row offers, in the order the row lists them. */
object Presets {
    val options = mutableListOf<String>()
}
