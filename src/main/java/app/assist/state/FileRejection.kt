package app.assist.state

import app.capture.model.Attachment
import app.media.FolderItem

/** Why a single picked file was rejected during validation. */
class FileRejection(
    val att: Attachment,
    val file: FolderItem,
    val index: Int,
    val reason: String
)
