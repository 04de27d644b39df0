package app.assist.state

import app.media.FolderItem

/**
 * A file of the chat app's folder taken for one attachment seen in the chat: [position] is how
 * sure the pairing is (0-100; from 70 for a picture or 80 for a document it starts selected).
 */
class CopyMatch(val file: FolderItem, val attachment: ScreenEntry, val position: Int)
