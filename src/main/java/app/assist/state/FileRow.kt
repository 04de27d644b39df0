package app.assist.state

/** One row of the files card: a matched folder file and whether it is ticked. */
class FileRow(val match: CopyMatch, val selected: Boolean) {
    /** [match], as the files card reads the row. */
    val rejection: CopyMatch get() = match
}
