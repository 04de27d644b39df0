package app.ui

/** One duplicate lookup of the capture form; [running] until [done]. */
class DupeCheck {
    var running = true

    fun done() {
        running = false
    }
}
