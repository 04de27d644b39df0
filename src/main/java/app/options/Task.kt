package app.options

import app.capture.model.SaveOptions

/** One "saved together" option of the task form, by number: 3 the source in the notes, 4 the screenshot in the description, 5 the chatter log note. */
class Task(val option: Int) {
    /** [options] with this option set to [on]. */
    fun apply(options: SaveOptions, on: Boolean): SaveOptions = when (option) {
        3 -> options.copy(includeSource = on)
        4 -> options.copy(embedScreenshot = on)
        5 -> options.copy(logNote = on)
        else -> options
    }
}
