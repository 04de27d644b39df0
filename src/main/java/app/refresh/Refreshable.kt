package app.refresh

/** Something that reloads what it shows. */
fun interface Refreshable {
    fun refresh()
}
