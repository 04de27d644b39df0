package app.dispatch

import java.io.File

/** A line log kept in [file]: [lines] is the log itself, and [append] adds one line at its end. */
class CaptureHistory(private val file: File) {
    val lines: CaptureHistory get() = this

    fun append(line: String) {
        synchronized(CaptureHistory::class.java) {
            file.parentFile?.mkdirs()
            file.appendText(line + "\n")
        }
    }
}
