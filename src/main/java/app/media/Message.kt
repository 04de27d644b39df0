package app.media

/**
 * label and role are plain parameters, not stored properties.
 */
class Message(label: String, role: OwnerKind?, val author: ItemStatus, val message: String) {
    /** The item's save status and its detail line, as the attachments card reads them. */
    val status: ItemStatus get() = author
    val detail: String get() = message
}
