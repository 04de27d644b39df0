package app.screens

/** An entry that opens a screen: [create] builds the page it opens. */
fun interface ScreenEntry {
    fun create(): Any?
}
