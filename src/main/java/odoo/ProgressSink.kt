package odoo

/** Takes the progress lines of a running save ("Logging the call..."). */
fun interface ProgressSink {
    fun report(text: String)
}
