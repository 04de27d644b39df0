package app.calls

import app.attachment.SharedFile

/** Reads of shared files. */
object FileHelper {
    /** [file] when its bytes could be read, else null. */
    fun toReadable(file: SharedFile): SharedFile? = file.takeIf { it.bytes != null }
}
