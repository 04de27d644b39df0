package app.session

/** Draws the session's state. */
fun interface SessionView {
    fun render(snapshot: SessionSnapshot)
}
