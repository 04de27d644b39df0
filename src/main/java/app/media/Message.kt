package app.media

/**
 * label and role are plain parameters, not stored properties.
 */
class Message(label: String, role: OwnerKind, val author: ItemStatus, val message: String)
