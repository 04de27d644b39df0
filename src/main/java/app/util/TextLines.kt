package app.util

/** Text taken apart by line. */
object TextLines {
    /** The lines of [text], without their line breaks. */
    @JvmStatic fun split(text: String): List<String> = text.lines()
}
