package app.assist.state

import app.media.FolderItem

/**
 * A file of the chat app's folder taken for one attachment seen in the chat: [position] is how
 * sure the pairing is (0-100; from 70 for a picture or 80 for a document it starts selected);
 * [reason] is what paired them, shown on the row (blank when nothing is worth saying).
 */
class CopyMatch(val file: FolderItem, val attachment: ScreenEntry, val position: Int, val reason: String = "") {
    /** [position], as the files card weighs it against the kind's threshold. */
    val score: Int get() = position
}
